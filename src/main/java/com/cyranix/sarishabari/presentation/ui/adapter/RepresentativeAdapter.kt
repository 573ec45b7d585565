/*
 * Lists Representative entries in a RecyclerView built from item_representative rows. The
 * ViewHolder caches each row's views once, and onBindViewHolder fills name, designation, area and
 * photo for a position. It also sets listeners that capture that position's item. There is no
 * row-tap callback: the call button opens the dialer through ACTION_DIAL, and the address button
 * only shows the address in a toast.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.net.toUri
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import coil.transform.CircleCropTransformation
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Representative

class RepresentativeAdapter(
    private val items: List<Representative>
) : RecyclerView.Adapter<RepresentativeAdapter.ViewHolder>() {

    /**
     * Each findViewById result is stored in a non-null property, so every id used here must exist
     * in item_representative.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val name: TextView = view.findViewById(R.id.repName)
        val designation: TextView = view.findViewById(R.id.repDesignation)
        val area: TextView = view.findViewById(R.id.repArea)
        val image: ImageView = view.findViewById(R.id.repImage)

        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnAddress: LinearLayout = view.findViewById(R.id.btnAddress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_representative, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = items[position]

        holder.name.text = item.name
        holder.designation.text = item.designation
        holder.area.text = item.area

        // Non-empty URLs load through Coil with a system icon as placeholder and error image,
        // cropped to a circle; an empty URL goes straight to that icon.
        if (item.imageUrl.isNotEmpty()) {
            holder.image.load(item.imageUrl) {
                crossfade(true)
                placeholder(android.R.drawable.ic_menu_myplaces)
                error(android.R.drawable.ic_menu_myplaces)
                transformations(CircleCropTransformation())
            }
        } else {
            // A recycled row would otherwise keep, or later get, the previous representative's photo.
            holder.image.dispose()
            holder.image.setImageResource(android.R.drawable.ic_menu_myplaces)
        }

        // call
        holder.btnCall.setOnClickListener {

            // An empty phone shows a short toast instead of an intent; otherwise 12345, for
            // example, becomes tel:12345 and the dialer opens prefilled.
            if (item.phone.isNotEmpty()) {

                val intent = Intent(Intent.ACTION_DIAL).apply {
                    data = "tel:${item.phone}".toUri()
                }

                holder.itemView.context.startActivity(intent)

            } else {

                Toast.makeText(
                    holder.itemView.context,
                    "ফোন নম্বর পাওয়া যায়নি",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // address
        holder.btnAddress.setOnClickListener {

            // The address uses LENGTH_LONG so longer text stays on screen longer; an empty address
            // falls back to a short toast.
            if (item.address.isNotEmpty()) {

                Toast.makeText(
                    holder.itemView.context,
                    item.address,
                    Toast.LENGTH_LONG
                ).show()

            } else {

                Toast.makeText(
                    holder.itemView.context,
                    "ঠিকানা দেওয়া নেই",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
