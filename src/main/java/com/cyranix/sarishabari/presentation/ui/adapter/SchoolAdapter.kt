/*
 * Shows School entries in a RecyclerView, one item_school row each. SchoolViewHolder caches the
 * row's views when a row is inflated. onBindViewHolder fills the text and photo for a position and
 * attaches listeners that capture that position's school. Row taps go to onItemClick, and the call
 * and map buttons start dial and view intents, falling back to a toast or an address search when a
 * field is empty.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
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
import com.cyranix.sarishabari.domain.model.School

class SchoolAdapter(
    private val schools: List<School>,
    private val onItemClick: (School) -> Unit
) : RecyclerView.Adapter<SchoolAdapter.SchoolViewHolder>() {

    /**
     * Holds references to the row's views, found once per inflated row and reused across binds.
     */
    class SchoolViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.schoolName)
        val type: TextView = view.findViewById(R.id.schoolType)
        val address: TextView = view.findViewById(R.id.schoolAddress)
        val image: ImageView = view.findViewById(R.id.schoolImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SchoolViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_school, parent, false)
        return SchoolViewHolder(view)
    }

    @SuppressLint("SetTextI18n", "UseKtx")
    override fun onBindViewHolder(holder: SchoolViewHolder, position: Int) {
        val item = schools[position]

        holder.name.text = item.name
        holder.type.text = item.type
        holder.address.text = item.address

        // A non-empty imageUrl loads through Coil with the school placeholder shown during loading
        // and after failure, and the image is cropped to a circle.
        if (item.imageUrl.isNotEmpty()) {
            holder.image.load(item.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_school_placeholder)
                error(R.drawable.ic_school_placeholder)
                transformations(CircleCropTransformation())
            }
        } else {
            // Cancelling any in-flight request from the row's previous school keeps a late result
            // from overwriting the placeholder.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_school_placeholder)
        }

        holder.itemView.setOnClickListener { onItemClick.invoke(item) }

        holder.btnCall.setOnClickListener {
            // An empty phone number only shows a short toast; otherwise the number is passed as
            // tel:<phone> to the dialer, which does not place the call itself.
            if (item.phone.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    data = "tel:${item.phone}".toUri()
                }
                holder.itemView.context.startActivity(intent)
            } else {
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        holder.btnMap.setOnClickListener {
            // Prefers the stored location link; otherwise it searches for the encoded address at
            // geo:0,0, which leaves the map app to resolve the place.
            if (item.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, item.locationUrl.toUri())
                holder.itemView.context.startActivity(intent)
            } else {
                val gmmIntentUri = "geo:0,0?q=${Uri.encode(item.address)}".toUri()
                val mapIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = gmmIntentUri
                }
                holder.itemView.context.startActivity(mapIntent)
            }
        }
    }

    override fun getItemCount(): Int = schools.size
}
