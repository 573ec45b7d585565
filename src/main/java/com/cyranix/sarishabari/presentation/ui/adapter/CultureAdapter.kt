/*
 * Binds culture entries to rows of a title and an image, and reports a tapped row's entry to the
 * caller through onItemClick. An entry with an image URL loads it through Coil, with the culture
 * icon as placeholder and error image. An entry without a URL shows that icon directly.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.dispose
import coil.load

import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Culture

class CultureAdapter(
    private val cultureList: List<Culture>,
    private val onItemClick: (Culture) -> Unit
) : RecyclerView.Adapter<CultureAdapter.CultureViewHolder>() {

    class CultureViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.cultureTitle)
        val image: ImageView = view.findViewById(R.id.cultureImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CultureViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_culture, parent, false)
        return CultureViewHolder(view)
    }

    override fun onBindViewHolder(holder: CultureViewHolder, position: Int) {
        val culture = cultureList[position]
        holder.title.text = culture.title

        if (culture.imageUrl.isNotEmpty()) {
            holder.image.load(culture.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_culture)
                error(R.drawable.ic_tool_culture)
            }
        } else {
            // Cancels a pending load left by the entry this recycled row showed before, so it
            // cannot replace the icon later.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_tool_culture)
        }

        // The listener is set on every bind, so a click on a recycled row always reports the entry
        // now bound, not the one the row held before.
        holder.itemView.setOnClickListener { onItemClick(culture) }
    }

    override fun getItemCount() = cultureList.size
}
