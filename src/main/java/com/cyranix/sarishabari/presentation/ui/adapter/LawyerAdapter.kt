/*
 * Binds lawyers to rows with name, type, address, an image, and call and map buttons, and passes a
 * tapped lawyer to onItemClick. Unlike the doctor, hospital and hotel rows, the image is not
 * cropped to a circle. The lawyer icon stands in while a URL loads, when it fails, and when there
 * is no URL. Click listeners are set on each bind so recycled rows always act on the lawyer now
 * shown.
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
import com.cyranix.sarishabari.domain.model.Lawyer

class LawyerAdapter(
    private val lawyerList: List<Lawyer>,
    private val onItemClick: (Lawyer) -> Unit
) : RecyclerView.Adapter<LawyerAdapter.LawyerViewHolder>() {

    class LawyerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.lawyerName)
        val type: TextView = view.findViewById(R.id.lawyerType)
        val address: TextView = view.findViewById(R.id.lawyerAddress)
        val image: ImageView = view.findViewById(R.id.lawyerImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LawyerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lawyer, parent, false)
        return LawyerViewHolder(view)
    }

    override fun onBindViewHolder(holder: LawyerViewHolder, position: Int) {
        val lawyer = lawyerList[position]

        holder.name.text = lawyer.name
        holder.type.text = lawyer.type
        holder.address.text = lawyer.address

        if (lawyer.imageUrl.isNotEmpty()) {
            holder.image.load(lawyer.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_lawyer)
                error(R.drawable.ic_tool_lawyer)
            }
        } else {
            // Cancels any load still attached from the lawyer this row showed before, so the icon
            // is not overwritten later.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_tool_lawyer)
        }

        // Reports the bound lawyer; setting the listener again here replaces the one from the
        // row's previous item.
        holder.itemView.setOnClickListener { onItemClick(lawyer) }

        holder.btnCall.setOnClickListener {
            if (lawyer.phone.isNotEmpty()) {
                // The number is set as the intent's data after construction; the effect is the
                // same as passing the tel: URI to the constructor, and the dialer opens prefilled.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${lawyer.phone}")
                holder.itemView.context.startActivity(intent)
            } else {
                // Without a phone number, only a short toast is shown.
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        holder.btnMap.setOnClickListener {
            // A stored location link is opened directly with ACTION_VIEW.
            if (lawyer.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(lawyer.locationUrl))
                holder.itemView.context.startActivity(intent)
            } else {
                // Otherwise the address becomes a geo search query, percent-encoded, e.g. "Court
                // Road" gives geo:0,0?q=Court%20Road.
                val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(lawyer.address)}")
                holder.itemView.context.startActivity(Intent(Intent.ACTION_VIEW, gmmIntentUri))
            }
        }
    }

    override fun getItemCount() = lawyerList.size
}
