/*
 * Shows a searchable list of banks read from the Firebase Realtime Database "banks" node, and
 * opens a detail dialog for a tapped bank. On every data change, bankList is rebuilt. filterBanks
 * then copies the matching entries into filteredList, the list given to BankAdapter, and refreshes
 * the adapter. Typing in the search box runs the same filter. onCreate must set up the
 * RecyclerView and the search box before loadBankData, because the database callback reads
 * searchEditText and the filter uses adapter. The listener is detached in onDestroy.
 */
package com.cyranix.sarishabari.presentation.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Bank
import com.cyranix.sarishabari.presentation.ui.adapter.BankAdapter

class BankListActivity : AppCompatActivity() {

    /**
     * Kept so that onDestroy can detach the same listener from the same reference. Both stay null
     * until loadBankData runs.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchEditText: EditText
    private lateinit var adapter: BankAdapter

    /**
     * bankList holds every bank from the latest snapshot. filteredList is the subset on screen,
     * and it is refilled in place rather than reassigned, since that object is the one passed to
     * BankAdapter.
     */
    private val bankList = mutableListOf<Bank>()
    private val filteredList = mutableListOf<Bank>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_list)

        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(
            window,
            window.decorView
        ).isAppearanceLightStatusBars = true

        setupToolbar()
        setupRecyclerView()
        setupSearch()
        loadBankData()
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.bankRecyclerView)
        // A tap on a row arrives here with that row's Bank and opens its dialog.
        adapter = BankAdapter(filteredList) { bank ->
            showBankDetailDialog(bank)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showBankDetailDialog(bank: Bank) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_bank_detail)

        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        // The dialog takes 90% of the screen width, so 1080 px becomes 972 px, and its height
        // follows its content.
        val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
        dialog.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)

        val bankImage = dialog.findViewById<ImageView>(R.id.dialogBankImage)
        // With an empty imageUrl no load starts, so the view keeps whatever the layout gives it. A
        // failed load falls back to the bank icon.
        if (bank.imageUrl.isNotEmpty()) {
            bankImage.load(bank.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_bank)
                error(R.drawable.ic_tool_bank)
            }
        }

        dialog.findViewById<TextView>(R.id.dialogBankName).text = bank.name
        dialog.findViewById<TextView>(R.id.dialogBankType).text = bank.type
        dialog.findViewById<TextView>(R.id.dialogAddress).text = bank.address

        val phoneSection = dialog.findViewById<LinearLayout>(R.id.phoneSection)
        val phoneText = dialog.findViewById<TextView>(R.id.dialogPhone)
        // The whole phone row is hidden when the bank has no number.
        if (bank.phone.isNotEmpty()) {
            phoneText.text = bank.phone
            phoneSection.visibility = View.VISIBLE
        } else {
            phoneSection.visibility = View.GONE
        }

        // The call button stays clickable without a number and shows a short toast instead of
        // dialing. ACTION_DIAL only opens the dialer with the number filled in; it does not place
        // the call.
        dialog.findViewById<LinearLayout>(R.id.dialogBtnCall).setOnClickListener {
            if (bank.phone.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse("tel:${bank.phone}")
                }
                startActivity(intent)
            } else {
                Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnMap).setOnClickListener {
            // A stored location link is opened as given. Otherwise the address is URL-encoded into
            // a geo query, so "Main Road" becomes geo:0,0?q=Main%20Road.
            if (bank.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(bank.locationUrl))
                startActivity(intent)
            } else {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("geo:0,0?q=${android.net.Uri.encode(bank.address)}")
                }
                startActivity(intent)
            }
        }

        dialog.show()
    }

    private fun setupSearch() {
        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Runs on every keystroke with the full current text, not just the changed part.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterBanks(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * An empty query shows all banks. Otherwise a bank is kept when its name, type or address
     * contains the query, ignoring case, so "BRANCH" matches an address with "branch". The order
     * of bankList is preserved.
     */
    private fun filterBanks(query: String) {
        filteredList.clear()
        if (query.isEmpty()) {
            filteredList.addAll(bankList)
        } else {
            for (bank in bankList) {
                if (bank.name.contains(query, ignoreCase = true) ||
                    bank.type.contains(query, ignoreCase = true) ||
                    bank.address.contains(query, ignoreCase = true)) {
                    filteredList.add(bank)
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun loadBankData() {
        val database = FirebaseDatabase.getInstance()
        val banksRef = database.getReference("banks")

        dataRef = banksRef
        eventListener = banksRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each snapshot replaces the whole list rather than merging, so banks removed from
                // the database disappear. Children that deserialize to null are skipped.
                bankList.clear()
                for (bankSnapshot in snapshot.children) {
                    val bank = bankSnapshot.getValue(Bank::class.java)
                    bank?.let { bankList.add(it) }
                }
                // The search text still in the box applies to the new data too.
                filterBanks(searchEditText.text.toString())
            }
            // On failure the lists keep their previous contents and only a toast is shown.
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@BankListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nothing is removed when loadBankData never registered a listener.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
