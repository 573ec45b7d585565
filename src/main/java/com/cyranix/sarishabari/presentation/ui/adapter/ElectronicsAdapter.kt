/*
 * Shows a fixed list of electronics shops in a RecyclerView, one item_electronics row per entry.
 * Each bind fills the text fields, loads or resets the picture, and reassigns every listener so it
 * captures the shop now at that position rather than one left from a recycled row. Row taps go to
 * onItemClick, while the call and map buttons start dialer or map intents from the row's context.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import coil.dispose
import coil.load

import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Electronics

class ElectronicsAdapter(
    private val electronicsList: List<Electronics>,
    private val onItemClick: (Electronics) -> Unit
) : RecyclerView.Adapter<ElectronicsAdapter.ElectronicsViewHolder>() {

    /**
     * Each child view is looked up once when the row is created, so binding does no further view
     * searches.
     */
    class ElectronicsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.electronicsName)
        val type: TextView = view.findViewById(R.id.electronicsType)
        val address: TextView = view.findViewById(R.id.electronicsAddress)
        val image: ImageView = view.findViewById(R.id.electronicsImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElectronicsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_electronics, parent, false)
        return ElectronicsViewHolder(view)
    }

    override fun onBindViewHolder(holder: ElectronicsViewHolder, position: Int) {
        val shop = electronicsList[position]

        holder.name.text = shop.name
        holder.type.text = shop.type
        holder.address.text = shop.address

        // Coil দিয়ে ছবি লোড করা
        if (shop.imageUrl.isNotEmpty()) {
            holder.image.load(shop.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_electronics)
                error(R.drawable.ic_tool_electronics)
            }
        } else {
            // Cancels any request still pending from the row's previous shop so it cannot
            // overwrite the fallback icon later.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_tool_electronics)
        }

        holder.itemView.setOnClickListener { onItemClick(shop) }

        holder.btnCall.setOnClickListener {
            if (shop.phone.isNotEmpty()) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${shop.phone}")
                holder.itemView.context.startActivity(intent)
            } else {
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        holder.btnMap.setOnClickListener {
            if (shop.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(shop.locationUrl))
                holder.itemView.context.startActivity(intent)
            } else {
                // Without a map link, the map app searches for the address text; Uri.encode
                // escapes it, so "Main Road" becomes Main%20Road in the query.
                val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(shop.address)}")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                holder.itemView.context.startActivity(mapIntent)
            }
        }
    }

    override fun getItemCount() = electronicsList.size
}
