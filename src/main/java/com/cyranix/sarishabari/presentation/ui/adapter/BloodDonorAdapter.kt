/*
 * Shows a fixed list of blood donors as text-only rows: blood group badge, name, address and last
 * donation. Rows have no image and no click handling, so binding only copies four values into
 * views that were looked up once per holder.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.BloodDonor

class BloodDonorAdapter(
    private val donorList: List<BloodDonor>
) : RecyclerView.Adapter<BloodDonorAdapter.BloodDonorViewHolder>() {

    /**
     * The four lookups run once when a row is inflated, so later binds of the recycled row do no
     * view searches.
     */
    class BloodDonorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val bloodGroup: TextView = view.findViewById(R.id.bloodGroupBadge)
        val name: TextView = view.findViewById(R.id.donorName)
        val address: TextView = view.findViewById(R.id.donorAddress)
        val lastDonation: TextView = view.findViewById(R.id.lastDonation)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BloodDonorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_blood_donor, parent, false)
        return BloodDonorViewHolder(view)
    }

    override fun onBindViewHolder(holder: BloodDonorViewHolder, position: Int) {
        val donor = donorList[position]
        holder.bloodGroup.text = donor.bloodGroup
        holder.name.text = donor.name
        holder.address.text = donor.address
        // The stored last-donation value follows a fixed Bengali label as it is, with no date
        // parsing or formatting.
        holder.lastDonation.text = "শেষ রক্তদান: ${donor.lastDonation}"
    }

    override fun getItemCount() = donorList.size
}
