/*
 * Lists fire service units in a RecyclerView with the same flow as the electronics list. Each bind
 * fills name, type and address, loads a circle-cropped picture or the fire icon, and reassigns the
 * row, call and map listeners to the current unit. Row taps go to onItemClick, while the buttons
 * launch dialer or map intents from the row's context.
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
import coil.transform.CircleCropTransformation

import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.FireService

class FireServiceAdapter(
    private val fireServiceList: List<FireService>,
    private val onItemClick: (FireService) -> Unit
) : RecyclerView.Adapter<FireServiceAdapter.FireServiceViewHolder>() {

    /**
     * Child views are resolved once per inflated row and reused on every later bind.
     */
    class FireServiceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.fireServiceName)
        val type: TextView = view.findViewById(R.id.fireServiceType)
        val address: TextView = view.findViewById(R.id.fireServiceAddress)
        val image: ImageView = view.findViewById(R.id.fireServiceImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FireServiceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_fire_service, parent, false)
        return FireServiceViewHolder(view)
    }

    override fun onBindViewHolder(holder: FireServiceViewHolder, position: Int) {
        val unit = fireServiceList[position]

        holder.name.text = unit.name
        holder.type.text = unit.type
        holder.address.text = unit.address

        // With a URL, the fire icon shows during loading and on failure, and the loaded image is
        // cropped to a circle.
        if (unit.imageUrl.isNotEmpty()) {
            holder.image.load(unit.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_fire)
                error(R.drawable.ic_tool_fire)
                transformations(CircleCropTransformation())
            }
        } else {
            // Clears any in-flight Coil request from the row's previous unit before setting the
            // fallback, so a late result cannot replace it.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_tool_fire)
        }

        holder.itemView.setOnClickListener { onItemClick(unit) }

        holder.btnCall.setOnClickListener {
            // An empty phone shows a short toast instead of opening the dialer with a bare tel:
            // URI.
            if (unit.phone.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${unit.phone}")
                holder.itemView.context.startActivity(intent)
            } else {
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        holder.btnMap.setOnClickListener {
            // A stored location link is opened as given; otherwise the encoded address becomes a
            // geo query at 0,0, so "Fire Station Road" is searched as Fire%20Station%20Road.
            if (unit.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(unit.locationUrl))
                holder.itemView.context.startActivity(intent)
            } else {
                val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(unit.address)}")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                holder.itemView.context.startActivity(mapIntent)
            }
        }
    }

    override fun getItemCount() = fireServiceList.size
}
