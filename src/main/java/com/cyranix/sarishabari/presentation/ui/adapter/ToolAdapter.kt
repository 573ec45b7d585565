/*
 * Turns a fixed list of ToolItem entries into item_tool rows that each show an icon and a title,
 * and passes the tapped item to onItemClick.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.ToolItem

class ToolAdapter(
    private val items: List<ToolItem>,
    private val onItemClick: (ToolItem) -> Unit
) : RecyclerView.Adapter<ToolAdapter.ToolViewHolder>() {

    class ToolViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.toolIcon)
        val title: TextView = view.findViewById(R.id.toolTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToolViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tool, parent, false)
        return ToolViewHolder(view)
    }

    override fun onBindViewHolder(holder: ToolViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        // iconResId is passed straight to setImageResource, so it must be a drawable resource id.
        holder.icon.setImageResource(item.iconResId)
        // The listener is replaced on each bind so a recycled row reports the item it now shows.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size
}
