/*
 * Shows a fixed list of Tourism places in item_tourism rows with name, address and a picture that
 * is not cropped, falling back to the tourism drawable. Both the whole row and the details button
 * send the item to onItemClick. The map button opens locationUrl when one is set and otherwise
 * searches the map app for the address.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toUri
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Tourism

class TourismAdapter(
    private val tourismList: List<Tourism>,
    private val onItemClick: (Tourism) -> Unit
) : RecyclerView.Adapter<TourismAdapter.TourismViewHolder>() {

    class TourismViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tourismName)
        val address: TextView = view.findViewById(R.id.tourismAddress)
        val image: ImageView = view.findViewById(R.id.tourismImage)
        /**
         * Both buttons are typed as plain View, so the layout may use any view type for them.
         */
        val btnMap: View = view.findViewById(R.id.btnMap)
        val btnViewDetails: View = view.findViewById(R.id.btnViewDetails)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TourismViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tourism, parent, false)
        return TourismViewHolder(view)
    }

    override fun onBindViewHolder(holder: TourismViewHolder, position: Int) {
        val item = tourismList[position]
        holder.name.text = item.name
        holder.address.text = item.address

        if (item.imageUrl.isNotEmpty()) {
            // The tourism drawable shows while loading and when the load fails; the image is not
            // cropped to a circle.
            holder.image.load(item.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_tourism)
                error(R.drawable.ic_tool_tourism)
            }
        } else {
            // The reset keeps a reused holder from showing the previous place's picture.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_tool_tourism)
        }

        holder.itemView.setOnClickListener { onItemClick(item) }
        // Both click targets lead to the same callback, so they open the same place.
        holder.btnViewDetails.setOnClickListener { onItemClick(item) }

        holder.btnMap.setOnClickListener {
            if (item.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, item.locationUrl.toUri())
                holder.itemView.context.startActivity(intent)
            } else {
                val mapIntent = Intent(Intent.ACTION_VIEW)
                // The address is encoded so that spaces and other reserved characters stay inside
                // the q parameter of the geo URI.
                mapIntent.data = "geo:0,0?q=${Uri.encode(item.address)}".toUri()
                holder.itemView.context.startActivity(mapIntent)
            }
        }
    }

    override fun getItemCount() = tourismList.size
}
