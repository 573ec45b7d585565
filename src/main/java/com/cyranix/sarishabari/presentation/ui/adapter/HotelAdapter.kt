/*
 * Binds hotels to rows with name, type, address, a round image, and call and map buttons. Row taps
 * go to onItemClick. The buttons start the dialer or a map view from the hotel's phone number,
 * location link or address. The placeholder here is a platform drawable rather than one of the
 * app's own, and all listeners are reattached on each bind for recycled rows.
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
import coil.transform.CircleCropTransformation
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Hotel

class HotelAdapter(
    private val hotelList: List<Hotel>,
    private val onItemClick: (Hotel) -> Unit
) : RecyclerView.Adapter<HotelAdapter.HotelViewHolder>() {

    class HotelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.hotelName)
        val type: TextView = view.findViewById(R.id.hotelType)
        val address: TextView = view.findViewById(R.id.hotelAddress)
        val image: ImageView = view.findViewById(R.id.hotelImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HotelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hotel, parent, false)
        return HotelViewHolder(view)
    }

    override fun onBindViewHolder(holder: HotelViewHolder, position: Int) {
        val item = hotelList[position]
        holder.name.text = item.name
        holder.type.text = item.type
        holder.address.text = item.address

        if (item.imageUrl.isNotEmpty()) {
            holder.image.load(item.imageUrl) {
                crossfade(true)
                // The platform's ic_menu_myplaces icon serves as both the loading and the error
                // image.
                placeholder(android.R.drawable.ic_menu_myplaces)
                error(android.R.drawable.ic_menu_myplaces)
                // Crops the loaded picture to a circle.
                transformations(CircleCropTransformation())
            }
        } else {
            // Drops any Coil request left on this reused view before the fallback icon is set, so
            // a late image cannot replace it.
            holder.image.dispose()
            holder.image.setImageResource(android.R.drawable.ic_menu_myplaces)
        }

        holder.itemView.setOnClickListener { onItemClick(item) }

        holder.btnCall.setOnClickListener {
            if (item.phone.isNotEmpty()) {
                // The tel: URI makes the dialer open with the number ready to call.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${item.phone}"))
                holder.itemView.context.startActivity(intent)
            } else {
                // A hotel without a number gets a short toast instead of an intent.
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        holder.btnMap.setOnClickListener {
            // Uses the stored location link when there is one; otherwise it builds a geo search
            // from the address, percent-encoded so spaces and commas survive, e.g. "Station Road"
            // becomes geo:0,0?q=Station%20Road.
            val uri = if (item.locationUrl.isNotEmpty()) Uri.parse(item.locationUrl)
            else Uri.parse("geo:0,0?q=${Uri.encode(item.address)}")
            holder.itemView.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    override fun getItemCount() = hotelList.size
}
