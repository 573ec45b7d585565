/*
 * Binds mechanics to rows with name, type, address, an image, and call and map buttons, and passes
 * a tapped mechanic to onItemClick. A non-empty image URL is loaded through Coil without cropping,
 * with the mechanic icon as placeholder and error image. An empty URL shows the icon directly.
 * Each bind sets fresh listeners, so a recycled row dials or maps the mechanic it currently shows.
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

import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Mechanic

class MechanicAdapter(
    private val mechanicList: List<Mechanic>,
    private val onItemClick: (Mechanic) -> Unit
) : RecyclerView.Adapter<MechanicAdapter.MechanicViewHolder>() {

    class MechanicViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.mechanicName)
        val type: TextView = view.findViewById(R.id.mechanicType)
        val address: TextView = view.findViewById(R.id.mechanicAddress)
        val image: ImageView = view.findViewById(R.id.mechanicImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MechanicViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mechanic, parent, false)
        return MechanicViewHolder(view)
    }

    override fun onBindViewHolder(holder: MechanicViewHolder, position: Int) {
        val mechanic = mechanicList[position]

        holder.name.text = mechanic.name
        holder.type.text = mechanic.type
        holder.address.text = mechanic.address

        if (mechanic.imageUrl.isNotEmpty()) {
            holder.image.load(mechanic.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_mechanic)
                error(R.drawable.ic_tool_mechanic)
            }
        } else {
            // A load started for the row's previous mechanic is cancelled here, or its result
            // could appear over the icon.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_tool_mechanic)
        }

        // Because the holder is reused, the listener must be replaced here to capture this
        // mechanic rather than an older one.
        holder.itemView.setOnClickListener { onItemClick(mechanic) }

        holder.btnCall.setOnClickListener {
            if (mechanic.phone.isNotEmpty()) {
                // ACTION_DIAL with a tel: URI opens the dialer filled in and waits for the user to
                // call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${mechanic.phone}")
                holder.itemView.context.startActivity(intent)
            } else {
                // A mechanic with no number gets a short toast and no intent.
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        holder.btnMap.setOnClickListener {
            // A stored map link is opened as it is.
            if (mechanic.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mechanic.locationUrl))
                holder.itemView.context.startActivity(intent)
            } else {
                // With no link, the address goes through Uri.encode into a geo query, e.g. "Bus
                // Stand, Hat" becomes geo:0,0?q=Bus%20Stand%2C%20Hat.
                val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(mechanic.address)}")
                holder.itemView.context.startActivity(Intent(Intent.ACTION_VIEW, gmmIntentUri))
            }
        }
    }

    override fun getItemCount() = mechanicList.size
}
