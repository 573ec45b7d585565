/*
 * Binds a list of Bank items to item_bank rows. Each row shows the name, type, address and an
 * image, and has three click targets. A tap on the row goes to the onItemClick callback supplied
 * by the owner, while the call and map buttons start dialer and map intents directly from the
 * row's context. The shown code only reads the list and never changes it, so the owner must notify
 * the adapter after changing the list.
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
import com.cyranix.sarishabari.domain.model.Bank

class BankAdapter(
    private val bankList: List<Bank>,
    private val onItemClick: (Bank) -> Unit
) : RecyclerView.Adapter<BankAdapter.BankViewHolder>() {

    /**
     * Looks up the row's child views once per inflated row, so binding a recycled row only assigns
     * values.
     */
    class BankViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.bankName)
        val type: TextView = view.findViewById(R.id.bankType)
        val address: TextView = view.findViewById(R.id.bankAddress)
        val image: ImageView = view.findViewById(R.id.bankImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BankViewHolder {
        // Passing false for attachToRoot lets RecyclerView add the row itself while the row still
        // uses the parent's layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bank, parent, false)
        return BankViewHolder(view)
    }

    override fun onBindViewHolder(holder: BankViewHolder, position: Int) {
        val bank = bankList[position]

        holder.name.text = bank.name
        holder.type.text = bank.type
        holder.address.text = bank.address

        if (bank.imageUrl.isNotEmpty()) {
            holder.image.load(bank.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_bank)
                error(R.drawable.ic_tool_bank)
            }
        } else {
            // dispose cancels any load still running for this recycled view, so an image from an
            // earlier bank cannot land after the default icon is set.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_tool_bank)
        }

        // Listeners are set again on each bind, so a recycled row acts on its current bank and not
        // on the one it showed before.
        holder.itemView.setOnClickListener { onItemClick(bank) }

        holder.btnCall.setOnClickListener {
            if (bank.phone.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${bank.phone}")
                holder.itemView.context.startActivity(intent)
            } else {
                Toast.makeText(holder.itemView.context, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        holder.btnMap.setOnClickListener {
            if (bank.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(bank.locationUrl))
                holder.itemView.context.startActivity(intent)
            } else {
                // Without a location link, the URL-encoded address becomes a geo: search, so "Main
                // Road" turns into "Main%20Road".
                val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(bank.address)}")
                holder.itemView.context.startActivity(Intent(Intent.ACTION_VIEW, gmmIntentUri))
            }
        }
    }

    override fun getItemCount() = bankList.size
}
