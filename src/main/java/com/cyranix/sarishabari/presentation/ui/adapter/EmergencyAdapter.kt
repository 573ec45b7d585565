/*
 * Lists emergency contacts in a RecyclerView, each row showing name, type and address, an icon
 * picked from the type text, and a card that opens the dialer. The adapter holds a fixed list and
 * has no callback for taps on the row itself.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.EmergencyContact

class EmergencyAdapter(private val contacts: List<EmergencyContact>) : 
    RecyclerView.Adapter<EmergencyAdapter.EmergencyViewHolder>() {

    class EmergencyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.emergencyName)
        val type: TextView = view.findViewById(R.id.emergencyType)
        val address: TextView = view.findViewById(R.id.emergencyAddress)
        val icon: ImageView = view.findViewById(R.id.emergencyIcon)
        val btnCall: MaterialCardView = view.findViewById(R.id.btnCall)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmergencyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_emergency, parent, false)
        return EmergencyViewHolder(view)
    }

    override fun onBindViewHolder(holder: EmergencyViewHolder, position: Int) {
        val contact = contacts[position]
        holder.name.text = contact.name
        holder.type.text = contact.type
        holder.address.text = contact.address

        // ধরনের ওপর ভিত্তি করে আইকন সেট করা
        val iconRes = when {
            contact.type.contains("পুলিশ", true) -> R.drawable.ic_police
            contact.type.contains("\u09ab\u09be\u09af\u09bc\u09be\u09b0", true) -> R.drawable.ic_fire
            contact.type.contains("অ্যাম্বুলেন্স", true) -> R.drawable.ic_ambulance
            contact.type.contains("হাসপাতাল", true) -> R.drawable.ic_hospital
            else -> R.drawable.ic_emergency
        }
        // The icon is set on every bind, so a recycled row never keeps the previous contact's
        // icon.
        holder.icon.setImageResource(iconRes)

        holder.btnCall.setOnClickListener {
            // The dialer is opened with the contact's phone text as stored; it only fills in the
            // number and places no call.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:${contact.phone}")
            holder.itemView.context.startActivity(intent)
        }
    }

    override fun getItemCount() = contacts.size
}
