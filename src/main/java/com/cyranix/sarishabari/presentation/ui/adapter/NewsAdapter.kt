/*
 * Binds news items to rows of title, description, source, date and a picture, and passes a tapped
 * item to onItemClick. A picture with a URL loads through Coil with the banner placeholder. An
 * item without one shows the placeholder straight away. The click listener is set again on each
 * bind so recycled rows report their current item.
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
import com.cyranix.sarishabari.domain.model.NewsItem

class NewsAdapter(
    private val newsList: List<NewsItem>,
    private val onItemClick: (NewsItem) -> Unit
) : RecyclerView.Adapter<NewsAdapter.NewsViewHolder>() {

    class NewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.newsTitle)
        val description: TextView = view.findViewById(R.id.newsDescription)
        val source: TextView = view.findViewById(R.id.newsSource)
        val date: TextView = view.findViewById(R.id.newsDate)
        val image: ImageView = view.findViewById(R.id.newsImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
        return NewsViewHolder(view)
    }

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        val item = newsList[position]
        holder.title.text = item.title
        holder.description.text = item.description
        holder.source.text = item.source
        // Source and date are shown as the stored strings, with no parsing or formatting.
        holder.date.text = item.date

        // A recycled row is reset to the placeholder when this item has no image.
        if (item.imageUrl.isNotEmpty()) {
            holder.image.load(item.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.banner_placeholder)
                error(R.drawable.banner_placeholder)
            }
        } else {
            // Without cancelling, a load still running for the row's previous item would replace
            // the placeholder when it finished.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.banner_placeholder)
        }

        // Replaces the listener left from the row's previous item, so the tap reports the one now
        // bound.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = newsList.size
}
