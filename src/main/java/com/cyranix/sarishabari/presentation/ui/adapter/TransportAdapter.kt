/*
 * Shows a fixed list of Transport records as RecyclerView rows built from item_transport, with
 * name, type, address and a round image. onCreateViewHolder inflates a row, and the holder looks
 * up its views once. onBindViewHolder fills those views for a position and sets three click
 * handlers. A row tap is passed to the caller's onItemClick, while the call and map buttons start
 * dial and map intents from the row's own context.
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

import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Transport

/**
 * The list is private and is only read by position and size, so the adapter never changes its
 * contents.
 */
class TransportAdapter(
    private val transports: List<Transport>,
    private val onItemClick: (Transport) -> Unit
) : RecyclerView.Adapter<TransportAdapter.TransportViewHolder>() {

    /**
     * Views are found once per holder, so rebinding a recycled row for another position reuses
     * them.
     */
    class TransportViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.transportName)
        val type: TextView = view.findViewById(R.id.transportType)
        val address: TextView = view.findViewById(R.id.transportAddress)
        val image: ImageView = view.findViewById(R.id.transportImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransportViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_transport, parent, false)
        return TransportViewHolder(view)
    }

    override fun onBindViewHolder(holder: TransportViewHolder, position: Int) {
        val transport = transports[position]

        holder.name.text = transport.name
        holder.type.text = transport.type
        holder.address.text = transport.address

        // An empty url skips the Coil load and sets the icon directly, which also replaces any
        // image left over from a recycled row.
        if (transport.imageUrl.isNotEmpty()) {
            val loader: ImageLoader = Coil.imageLoader(holder.image.context)
            val request = ImageRequest.Builder(holder.image.context)
                .data(transport.imageUrl)
                .target(holder.image)
                .apply {
                    crossfade(true)
                    // The same icon is used as placeholder and error, so a failed load looks the
                    // same as a row with no url.
                    placeholder(R.drawable.ic_tool_transport)
                    error(R.drawable.ic_tool_transport)
                    transformations(CircleCropTransformation())
                }
                .build()
            loader.enqueue(request)
        } else {
            holder.image.setImageResource(R.drawable.ic_tool_transport)
        }

        // পুরো আইটেমে ক্লিক করলে onItemClick ডাকা হয়
        holder.itemView.setOnClickListener {
            onItemClick(transport)
        }

        // কল বাটন
        holder.btnCall.setOnClickListener {
            if (transport.phone.isNotEmpty()) {
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call.
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse("tel:${transport.phone}")
                }
                holder.itemView.context.startActivity(intent)
            } else {
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        // ম্যাপ বাটন
        holder.btnMap.setOnClickListener {
            if (transport.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(transport.locationUrl))
                holder.itemView.context.startActivity(intent)
            } else {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // Without a location link the address becomes a geo search; Uri.encode
                    // percent-escapes spaces and reserved characters so the whole address stays in
                    // q.
                    data = Uri.parse("geo:0,0?q=${Uri.encode(transport.address)}")
                }
                holder.itemView.context.startActivity(intent)
            }
        }
    }

    /**
     * The count comes straight from the list, so an empty list shows no rows.
     */
    override fun getItemCount() = transports.size
}
