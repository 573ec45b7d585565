/*
 * Binds hospitals to rows with name, type, address, a round image, and call and map buttons. A row
 * tap is passed to onItemClick. The call button dials the stored phone number, and the map button
 * opens the location link or searches the address. Listeners are replaced on every bind, so each
 * one captures the hospital now shown in the recycled row.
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
import com.cyranix.sarishabari.domain.model.Hospital

class HospitalAdapter(
    private val hospitalList: List<Hospital>,
    private val onItemClick: (Hospital) -> Unit
) : RecyclerView.Adapter<HospitalAdapter.HospitalViewHolder>() {

    class HospitalViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.hospitalName)
        val type: TextView = view.findViewById(R.id.hospitalType)
        val address: TextView = view.findViewById(R.id.hospitalAddress)
        val image: ImageView = view.findViewById(R.id.hospitalImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HospitalViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hospital, parent, false)
        return HospitalViewHolder(view)
    }

    override fun onBindViewHolder(holder: HospitalViewHolder, position: Int) {
        val item = hospitalList[position]
        holder.name.text = item.name
        holder.type.text = item.type
        holder.address.text = item.address

        if (item.imageUrl.isNotEmpty()) {
            holder.image.load(item.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_hospital_placeholder)
                error(R.drawable.ic_hospital_placeholder)
                // The loaded image is cropped to a circle to fit the row's round picture slot.
                transformations(CircleCropTransformation())
            }
        } else {
            // Cancels a load left over from the hospital this row showed before, so the
            // placeholder stays.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_hospital_placeholder)
        }

        holder.itemView.setOnClickListener { onItemClick(item) }

        holder.btnCall.setOnClickListener {
            if (item.phone.isNotEmpty()) {
                // Opens the dialer with the number prefilled; no call is made without the user.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${item.phone}"))
                holder.itemView.context.startActivity(intent)
            } else {
                // An empty phone field gives a short toast rather than an empty dialer.
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        holder.btnMap.setOnClickListener {
            // A location link wins when present. Without one, the address is percent-encoded into
            // a geo query, e.g. "Upazila Road" becomes geo:0,0?q=Upazila%20Road, which a map app
            // treats as a search.
            val uri = if (item.locationUrl.isNotEmpty()) Uri.parse(item.locationUrl)
            else Uri.parse("geo:0,0?q=${Uri.encode(item.address)}")
            holder.itemView.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    override fun getItemCount() = hospitalList.size
}
