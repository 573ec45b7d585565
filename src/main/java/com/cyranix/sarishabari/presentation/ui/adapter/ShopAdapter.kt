/*
 * Binds a fixed list of Shop records to item_shop rows, filling the text fields, a circle-cropped
 * picture and a heart button whose icon depends on favoriteIds. A tap on the heart does not change
 * favoriteIds here: it passes the shop and the opposite state to onFavoriteClick, and the icon
 * only changes once the caller sends the new set back through updateFavorites. A row tap goes to
 * onItemClick, while the call and map buttons start dialer or map intents from the row's own
 * context.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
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
import com.cyranix.sarishabari.domain.model.Shop

/**
 * The shops list is never replaced after construction; favoriteIds is the only mutable state and
 * is reassigned only by updateFavorites.
 */
class ShopAdapter(
    private val shops: List<Shop>,
    private var favoriteIds: Set<String> = emptySet(),
    private val onFavoriteClick: (Shop, Boolean) -> Unit,
    private val onItemClick: (Shop) -> Unit
) : RecyclerView.Adapter<ShopAdapter.ShopViewHolder>() {

    /**
     * Views are looked up once when the holder is created, so each bind only assigns values and
     * listeners.
     */
    class ShopViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.shopName)
        val type: TextView = view.findViewById(R.id.shopType)
        val address: TextView = view.findViewById(R.id.shopAddress)
        val image: ImageView = view.findViewById(R.id.shopImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
        val btnFavorite: ImageButton = view.findViewById(R.id.btnFavorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_shop, parent, false)
        return ShopViewHolder(view)
    }

    override fun onBindViewHolder(holder: ShopViewHolder, position: Int) {
        val shop = shops[position]
        holder.name.text = shop.name
        holder.type.text = shop.type
        holder.address.text = shop.address
        
        // Set Favorite State
        val isFav = favoriteIds.contains(shop.id)
        // The icon and the click below both use isFav as read at bind time.
        holder.btnFavorite.setImageResource(if (isFav) R.drawable.ic_heart else R.drawable.ic_heart_border)
        // Example: a shop whose id is in favoriteIds gets isFav true, so a tap sends false,
        // meaning remove. A second tap before updateFavorites rebinds the row sends the same value
        // again.
        holder.btnFavorite.setOnClickListener { 
            onFavoriteClick(shop, !isFav)
        }

        // Image Loading
        if (shop.imageUrl.isNotEmpty()) {
            // Coil shows the shop drawable while loading and on failure, and crops the result to a
            // circle.
            holder.image.load(shop.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_shop)
                error(R.drawable.ic_tool_shop)
                transformations(CircleCropTransformation())
            }
        } else {
            // Holders are recycled, so without this reset a shop with no imageUrl would keep the
            // previous row's picture, or get it later from a load still running: dispose cancels it.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_tool_shop)
        }
        
        // Listeners are set again on every bind so that a recycled holder's clicks refer to the
        // shop now shown in it, not the earlier one.
        holder.itemView.setOnClickListener { onItemClick(shop) }

        holder.btnCall.setOnClickListener {
            // With an empty phone, a toast is shown instead of opening the dialer. ACTION_DIAL
            // only fills in the number and does not place the call.
            if (shop.phone.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = "tel:${shop.phone}".toUri()
                holder.itemView.context.startActivity(intent)
            } else {
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        holder.btnMap.setOnClickListener {
            // A stored locationUrl is opened as given; otherwise the map is searched by the
            // encoded address, so spaces become %20 in the geo query.
            if (shop.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, shop.locationUrl.toUri())
                holder.itemView.context.startActivity(intent)
            } else {
                val mapIntent = Intent(Intent.ACTION_VIEW)
                mapIntent.data = "geo:0,0?q=${Uri.encode(shop.address)}".toUri()
                holder.itemView.context.startActivity(mapIntent)
            }
        }
    }

    override fun getItemCount() = shops.size

    fun updateFavorites(newFavoriteIds: Set<String>) {
        favoriteIds = newFavoriteIds
        // Any visible shop may have gained or lost favorite status, so every row is rebound rather
        // than a single position.
        notifyDataSetChanged()
    }
}
