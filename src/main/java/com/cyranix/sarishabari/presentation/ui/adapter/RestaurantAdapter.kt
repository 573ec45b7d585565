/*
 * Binds a fixed list of Restaurant entries to item_restaurant rows in a RecyclerView.
 * RestaurantViewHolder caches the row's views at creation, and onBindViewHolder fills text and a
 * circular photo for a position. It then attaches three listeners that capture that position's
 * item. A card tap is passed to onItemClick, the call button opens the dialer, and the maps button
 * opens either the stored location link or a geo search for the address.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.annotation.SuppressLint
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
import com.cyranix.sarishabari.domain.model.Restaurant

class RestaurantAdapter(
    private val restaurants: List<Restaurant>,
    private val onItemClick: (Restaurant) -> Unit
) : RecyclerView.Adapter<RestaurantAdapter.RestaurantViewHolder>() {

    /**
     * Views are found by id once per created row; the data shown in them is replaced on every
     * onBindViewHolder call as rows are recycled.
     */
    class RestaurantViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.restaurantName)
        val type: TextView = view.findViewById(R.id.restaurantType)
        val address: TextView = view.findViewById(R.id.restaurantAddress)
        val image: ImageView = view.findViewById(R.id.restaurantImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RestaurantViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_restaurant, parent, false)
        return RestaurantViewHolder(view)
    }

    @SuppressLint("UseKtx", "SetTextI18n")
    override fun onBindViewHolder(holder: RestaurantViewHolder, position: Int) {
        val item = restaurants[position]

        holder.name.text = item.name
        holder.type.text = item.type
        holder.address.text = item.address

        // Coil fetches the photo only when imageUrl is non-empty, showing a system icon while
        // loading or on failure and cropping the result to a circle.
        if (item.imageUrl.isNotEmpty()) {
            holder.image.load(item.imageUrl) {
                crossfade(true)
                placeholder(android.R.drawable.ic_menu_myplaces)
                error(android.R.drawable.ic_menu_myplaces)
                transformations(CircleCropTransformation())
            }
        } else {
            // Dispose before setting the icon: a request left over from this row's previous
            // restaurant could otherwise finish later and replace it.
            holder.image.dispose()
            holder.image.setImageResource(android.R.drawable.ic_menu_myplaces)
        }

        // Card click
        holder.itemView.setOnClickListener {
            // Listeners are set again on every bind, replacing the previous ones, so each one
            // captures the current item.
            onItemClick.invoke(item)
        }

        // Call button
        holder.btnCall.setOnClickListener {
            if (item.phone.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    data = "tel:${item.phone}".toUri()
                }
                holder.itemView.context.startActivity(intent)
            } else {
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        // Maps button
        holder.btnMap.setOnClickListener {
            // An existing locationUrl takes priority; otherwise the address is encoded into a
            // geo:0,0?q= search, so an address like Main Road becomes q=Main%20Road.
            if (item.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, item.locationUrl.toUri())
                holder.itemView.context.startActivity(intent)
            } else {
                val gmmIntentUri = "geo:0,0?q=${Uri.encode(item.address)}".toUri()
                val mapIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = gmmIntentUri
                }
                holder.itemView.context.startActivity(mapIntent)
            }
        }
    }

    override fun getItemCount(): Int = restaurants.size
}
