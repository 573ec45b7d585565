/*
 * Shows a fixed list of Police entries in a RecyclerView, one item_police row per entry.
 * onCreateViewHolder inflates a row and wraps it in a PoliceViewHolder, which caches the row's
 * views. onBindViewHolder fills those views for a position and sets click listeners that capture
 * that position's item. A tap on the row goes to the onItemClick callback, while the call and map
 * buttons hand off to other apps through dial and view intents.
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
import androidx.core.net.toUri
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import coil.transform.CircleCropTransformation
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Police

class PoliceAdapter(
    private val policeList: List<Police>,
    private val onItemClick: (Police) -> Unit
) : RecyclerView.Adapter<PoliceAdapter.PoliceViewHolder>() {

    /**
     * Finds the row's views by id once, when the row is created, so each later bind reuses them
     * instead of searching the layout again.
     */
    class PoliceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.policeName)
        val type: TextView = view.findViewById(R.id.policeType)
        val address: TextView = view.findViewById(R.id.policeAddress)
        val image: ImageView = view.findViewById(R.id.policeImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoliceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_police, parent, false)
        return PoliceViewHolder(view)
    }

    override fun onBindViewHolder(holder: PoliceViewHolder, position: Int) {
        val item = policeList[position]

        holder.name.text = item.name
        holder.type.text = item.type
        holder.address.text = item.address

        // Coil loads a non-empty imageUrl with the police icon as placeholder and error image,
        // cropped to a circle; an empty one skips loading entirely.
        if (item.imageUrl.isNotEmpty()) {
            holder.image.load(item.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_police)
                error(R.drawable.ic_tool_police)
                transformations(CircleCropTransformation())
            }
        } else {
            // A recycled row may still have a request running for its previous item; cancelling it
            // stops that image from replacing the icon set next.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_tool_police)
        }

        // item click
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }

        // call
        holder.btnCall.setOnClickListener {
            // ACTION_DIAL only opens the dialer prefilled, so no call permission is needed; for
            // example, phone 12345 becomes the URI tel:12345.
            if (item.phone.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    data = "tel:${item.phone}".toUri()
                }
                holder.itemView.context.startActivity(intent)
            } else {
                Toast.makeText(
                    holder.itemView.context,
                    "ফোন নম্বর নেই",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // map
        holder.btnMap.setOnClickListener {

            // A stored locationUrl is opened as given; without one, the address becomes a geo
            // search query, with Uri.encode escaping spaces and reserved characters.
            if (item.locationUrl.isNotEmpty()) {

                val intent = Intent(
                    Intent.ACTION_VIEW,
                    item.locationUrl.toUri()
                )

                holder.itemView.context.startActivity(intent)

            } else {

                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = "geo:0,0?q=${Uri.encode(item.address)}".toUri()
                }

                holder.itemView.context.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int = policeList.size
}
