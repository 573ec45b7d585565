/*
 * Binds a list of History records to RecyclerView rows showing title, content and an image, and
 * passes the tapped record to the caller's onItemClick. Each holder looks up its three views once
 * when the row is inflated, and onBindViewHolder fills them again for each position it is reused
 * for. The adapter never changes the list it was given.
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
import com.cyranix.sarishabari.domain.model.History

class HistoryAdapter(
    private val historyList: List<History>,
    private val onItemClick: (History) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.historyTitle)
        // The layout cuts the content to a few lines; the dialog shows all of it.
        val snippet: TextView = view.findViewById(R.id.historySnippet)
        val image: ImageView = view.findViewById(R.id.historyImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        // Passing false for attachToRoot leaves adding the row to the RecyclerView itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val history = historyList[position]
        holder.title.text = history.title
        holder.snippet.text = history.content

        if (history.imageUrl.isNotEmpty()) {
            holder.image.load(history.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_history)
                error(R.drawable.ic_tool_history)
            }
        } else {
            // A recycled holder may still have a Coil load running for an earlier row; disposing
            // it keeps that image from replacing the fallback icon.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_tool_history)
        }

        // The listener is set again on every bind, so a reused row reports the record it now
        // shows.
        holder.itemView.setOnClickListener { onItemClick(history) }
    }

    override fun getItemCount() = historyList.size
}
