/*
 * Binds pharmacies to text rows of name, owner and address, each with call and map buttons. The
 * rows have no image and there is no row-level click callback. Both buttons build intents from the
 * pharmacy's phone number, location link or address and start them from the row's context. The
 * listeners are set on every bind so a recycled row acts on the pharmacy it now shows.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Pharmacy

/**
 * Pharmacies have no detail dialog, so each row carries its own call and map buttons.
 */
class PharmacyAdapter(
    private val pharmacyList: List<Pharmacy>
) : RecyclerView.Adapter<PharmacyAdapter.PharmacyViewHolder>() {

    /**
     * Row views are looked up once per inflated row; binding then only fills them.
     */
    class PharmacyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.pharmacyName)
        val owner: TextView = view.findViewById(R.id.pharmacyOwner)
        val address: TextView = view.findViewById(R.id.pharmacyAddress)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PharmacyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pharmacy, parent, false)
        return PharmacyViewHolder(view)
    }

    override fun onBindViewHolder(holder: PharmacyViewHolder, position: Int) {
        val pharmacy = pharmacyList[position]

        holder.name.text = pharmacy.name
        holder.owner.text = pharmacy.owner
        holder.address.text = pharmacy.address

        // Set on each bind, so the click captures this pharmacy, not the one the recycled row
        // showed before.
        holder.btnCall.setOnClickListener {
            if (pharmacy.phone.isNotEmpty()) {
                // The tel: URI is attached as the intent's data, so the dialer opens with the
                // number ready for the user to call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${pharmacy.phone}")
                holder.itemView.context.startActivity(intent)
            } else {
                // Shows a short toast when the pharmacy has no phone number.
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        // A stored map link takes priority over the address.
        holder.btnMap.setOnClickListener {
            if (pharmacy.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(pharmacy.locationUrl))
                holder.itemView.context.startActivity(intent)
            } else {
                // The address is percent-encoded into a geo search, e.g. "Hospital Road" gives
                // geo:0,0?q=Hospital%20Road.
                val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(pharmacy.address)}")
                holder.itemView.context.startActivity(Intent(Intent.ACTION_VIEW, gmmIntentUri))
            }
        }
    }

    override fun getItemCount() = pharmacyList.size
}
