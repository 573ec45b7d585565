/*
 * Binds a fixed list of banners to image pages, one banner per page. Each page shows its banner's
 * title as the accessibility text. A banner with a non-empty URL is loaded through Coil, with the
 * placeholder shown while loading and on failure. A banner without a URL shows a bundled drawable
 * instead. The adapter has no way to change its list, so a new set of banners needs a new adapter.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.BannerItem

class BannerAdapter(
    private val banners: List<BannerItem>
) : RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {

    class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.bannerImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_banner, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        val item = banners[position]
        // The title is the only text a banner page carries, and HomeTest reads it to tell pages
        // apart.
        holder.image.contentDescription = item.title
        // A stored banner loads its URL; the built-in one shows its drawable.
        if (item.imageUrl.isNotEmpty()) {
            holder.image.load(item.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.banner_placeholder)
                error(R.drawable.banner_placeholder)
            }
        } else {
            // Cancels any Coil request still tied to this recycled view, so an image from the
            // page's earlier banner cannot land on top of the drawable set next.
            holder.image.dispose()
            // A resource id of zero means no drawable was given, so such a banner falls back to
            // the placeholder.
            holder.image.setImageResource(if (item.imageRes != 0) item.imageRes else R.drawable.banner_placeholder)
        }
    }

    override fun getItemCount() = banners.size
}
