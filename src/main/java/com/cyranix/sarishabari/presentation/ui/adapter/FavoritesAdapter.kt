/*
 * Shows saved favorites in a RecyclerView; the remove button only reports the item through
 * onRemoveClick, and the shown list changes only when updateList swaps in a new one. Each bind
 * hides addresses that look unusable, loads a circle-cropped picture or a stock fallback, and
 * rebinds both buttons to the current item.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.dispose
import coil.load
import coil.transform.CircleCropTransformation

import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.data.local.entity.Favorite

class FavoritesAdapter(
    private var favorites: List<Favorite>,
    private val onRemoveClick: (Favorite) -> Unit
) : RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder>() {

    class FavoriteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.favoriteName)
        val category: TextView = view.findViewById(R.id.favoriteCategory)
        val address: TextView = view.findViewById(R.id.favoriteAddress)
        val image: ImageView = view.findViewById(R.id.favoriteImage)
        val btnRemove: ImageButton = view.findViewById(R.id.btnRemoveFavorite)
        val btnCall: View = view.findViewById(R.id.btnFavoriteCall)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false)
        return FavoriteViewHolder(view)
    }

    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        val item = favorites[position]
        holder.name.text = item.name
        holder.category.text = item.category
        
        // ID বা ফাঁকা ছাড়া লম্বা ID-সদৃশ টেক্সট ঠিকানা হিসেবে দেখানো হয় না
        val displayAddress = when {
            item.address == item.id -> ""
            item.address.length > 20 && !item.address.contains(" ") -> "" 
            else -> item.address
        }
        
        // GONE makes the empty field take no space; the VISIBLE branch is needed because a
        // recycled row may have been hidden by an earlier bind.
        if (displayAddress.isEmpty()) {
            holder.address.visibility = View.GONE
        } else {
            holder.address.visibility = View.VISIBLE
            holder.address.text = displayAddress
        }
        
        if (item.imageUrl.isNotEmpty()) {
            // While loading and on failure the stock icon shows; the circle crop shapes the loaded
            // image.
            holder.image.load(item.imageUrl) {
                crossfade(true)
                placeholder(android.R.drawable.ic_menu_myplaces)
                error(android.R.drawable.ic_menu_myplaces)
                transformations(CircleCropTransformation())
            }
        } else {
            // A recycled row would otherwise keep, or later get, the previous favorite's picture.
            holder.image.dispose()
            holder.image.setImageResource(android.R.drawable.ic_menu_myplaces)
        }

        // The callback gets the item captured at this bind; the row stays on screen until
        // updateList delivers a list without it.
        holder.btnRemove.setOnClickListener {
            onRemoveClick(item)
        }

        holder.btnCall.setOnClickListener {
            // The tel: URI is built from the phone text as stored and only prefills the dialer.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${item.phone}"))
            holder.itemView.context.startActivity(intent)
        }
    }

    override fun getItemCount() = favorites.size

    fun updateList(newList: List<Favorite>) {
        // Assigns the new list reference, then notifyDataSetChanged rebinds every visible row,
        // since no per-item difference is computed.
        favorites = newList
        notifyDataSetChanged()
    }
}
