/*
 * Binds plumbers to rows with name, type, address, an image, and call and map buttons, and passes
 * a tapped plumber to onItemClick. A non-empty image URL loads through Coil with the plumber icon
 * as placeholder and error image. Without a URL, the icon is set directly after any old request on
 * the view is cancelled. All three listeners are set anew on each bind, so recycled rows act on
 * their current plumber.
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
import com.cyranix.sarishabari.domain.model.Plumber

class PlumberAdapter(
    private val plumberList: List<Plumber>,
    private val onItemClick: (Plumber) -> Unit
) : RecyclerView.Adapter<PlumberAdapter.PlumberViewHolder>() {

    class PlumberViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.plumberName)
        val type: TextView = view.findViewById(R.id.plumberType)
        val address: TextView = view.findViewById(R.id.plumberAddress)
        val image: ImageView = view.findViewById(R.id.plumberImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlumberViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_plumber, parent, false)
        return PlumberViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlumberViewHolder, position: Int) {
        val plumber = plumberList[position]

        holder.name.text = plumber.name
        holder.type.text = plumber.type
        holder.address.text = plumber.address

        if (plumber.imageUrl.isNotEmpty()) {
            holder.image.load(plumber.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_plumber)
                error(R.drawable.ic_tool_plumber)
            }
        } else {
            // Stops a load started for the plumber this row held before, so its image cannot
            // replace the icon later.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_tool_plumber)
        }

        // Replacing the listener here keeps a recycled row from reporting its previous plumber.
        holder.itemView.setOnClickListener { onItemClick(plumber) }

        holder.btnCall.setOnClickListener {
            if (plumber.phone.isNotEmpty()) {
                // ACTION_DIAL with the tel: data opens the dialer prefilled; the user still
                // confirms the call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${plumber.phone}")
                holder.itemView.context.startActivity(intent)
            } else {
                // With an empty phone field, a short toast is shown and no intent is started.
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        holder.btnMap.setOnClickListener {
            // The stored location link is opened unchanged when present.
            if (plumber.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(plumber.locationUrl))
                holder.itemView.context.startActivity(intent)
            } else {
                // Otherwise the address is encoded into a geo search, e.g. "Bazar Road" becomes
                // geo:0,0?q=Bazar%20Road.
                val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(plumber.address)}")
                holder.itemView.context.startActivity(Intent(Intent.ACTION_VIEW, gmmIntentUri))
            }
        }
    }

    override fun getItemCount() = plumberList.size
}
