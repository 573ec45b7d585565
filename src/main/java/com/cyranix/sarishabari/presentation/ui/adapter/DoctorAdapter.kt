/*
 * Binds doctors to rows with name, specialty, hospital, a round photo, and call and map buttons. A
 * tap on the row goes to onItemClick. The two buttons hand off to other apps through intents built
 * from the doctor's phone number, location link or address. Every listener is attached again on
 * each bind, so a recycled row always acts on its current doctor.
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
import com.cyranix.sarishabari.domain.model.Doctor

class DoctorAdapter(
    private val doctorList: List<Doctor>,
    private val onItemClick: (Doctor) -> Unit
) : RecyclerView.Adapter<DoctorAdapter.DoctorViewHolder>() {

    class DoctorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.doctorName)
        val specialty: TextView = view.findViewById(R.id.doctorSpecialty)
        val hospital: TextView = view.findViewById(R.id.doctorHospital)
        val image: ImageView = view.findViewById(R.id.doctorImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoctorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_doctor, parent, false)
        return DoctorViewHolder(view)
    }

    override fun onBindViewHolder(holder: DoctorViewHolder, position: Int) {
        val item = doctorList[position]
        holder.name.text = item.name
        holder.specialty.text = item.specialty
        holder.hospital.text = item.hospital

        if (item.imageUrl.isNotEmpty()) {
            holder.image.load(item.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_doctor_placeholder)
                error(R.drawable.ic_doctor_placeholder)
                // Crops the loaded photo into a circle before it is shown.
                transformations(CircleCropTransformation())
            }
        } else {
            // Stops a load still running for the row's previous doctor, so that doctor's photo
            // cannot replace the placeholder.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_doctor_placeholder)
        }

        holder.itemView.setOnClickListener { onItemClick(item) }

        holder.btnCall.setOnClickListener {
            if (item.phone.isNotEmpty()) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${item.phone}"))
                holder.itemView.context.startActivity(intent)
            } else {
                // With no number there is nothing to dial, so a short toast is shown instead.
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        holder.btnMap.setOnClickListener {
            // A stored location link is opened as given. Otherwise a geo search for the address is
            // used, made URI-safe by Uri.encode, e.g. "Main Road, Bazar" becomes
            // geo:0,0?q=Main%20Road%2C%20Bazar.
            val uri = if (item.locationUrl.isNotEmpty()) Uri.parse(item.locationUrl)
            else Uri.parse("geo:0,0?q=${Uri.encode(item.address)}")
            holder.itemView.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    override fun getItemCount() = doctorList.size
}
