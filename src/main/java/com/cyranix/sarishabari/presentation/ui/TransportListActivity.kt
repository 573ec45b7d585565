/*
 * Shows a searchable list of transport entries from the Firebase Realtime Database path
 * "transports", with a detail dialog offering call and map actions. onCreate wires the toolbar,
 * the list, the search box and then the database listener. Each database update replaces
 * transportList, and filterTransports derives filteredList from it. The database callback and
 * every text change in the search box both call filterTransports, which refreshes the adapter. The
 * listener added in loadTransports is removed in onDestroy using the stored reference and
 * listener.
 */
package com.cyranix.sarishabari.presentation.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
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
import coil.transform.CircleCropTransformation
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Transport
import com.cyranix.sarishabari.presentation.ui.adapter.TransportAdapter

@Suppress("DEPRECATION")
class TransportListActivity : AppCompatActivity() {

    /**
     * Stored with eventListener so that onDestroy removes exactly the listener that loadTransports
     * attached.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: TransportAdapter
    private lateinit var searchEditText: EditText
    /**
     * Holds all entries from the latest snapshot and is the source for every filter pass.
     */
    private val transportList = mutableListOf<Transport>()
    /**
     * Passed to the adapter once, then only cleared and refilled. Replacing it with a new list
     * would leave the adapter on the old one.
     */
    private val filteredList = mutableListOf<Transport>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transport_list)

        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        // setupRecyclerView and setupSearch must come before loadTransports, because the data
        // callback calls filterTransports. That call reads the lateinit adapter and
        // searchEditText.
        setupToolbar()
        setupRecyclerView()
        setupSearch()
        loadTransports()
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.transportRecyclerView)
        // A row tap opens the detail dialog for that Transport.
        adapter = TransportAdapter(filteredList) { transport ->
            showTransportDetailDialog(transport)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showTransportDetailDialog(transport: Transport) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_transport_detail)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The dialog is 90% of the screen width. On a 1080 px screen that is (1080 * 0.90).toInt()
        // = 972 px, with height wrapping the content.
        val desiredWidth = (resources.displayMetrics.widthPixels * 0.90).toInt()
        dialog.window?.setLayout(desiredWidth, WindowManager.LayoutParams.WRAP_CONTENT)

        val imageView = dialog.findViewById<ImageView>(R.id.dialogTransportImage)
        // No request is made for an empty imageUrl. Otherwise the icon drawable covers both the
        // loading and failed cases.
        if (transport.imageUrl.isNotEmpty()) {
            imageView.load(transport.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_transport)
                error(R.drawable.ic_tool_transport)
                // The loaded picture is cropped to a circle before display.
                transformations(CircleCropTransformation())
            }
        }

        dialog.findViewById<TextView>(R.id.dialogTransportName).text = transport.name
        dialog.findViewById<TextView>(R.id.dialogTransportType).text = transport.type
        dialog.findViewById<TextView>(R.id.dialogAddress).text = transport.address

        val phoneSection = dialog.findViewById<LinearLayout>(R.id.phoneSection)
        val phoneText = dialog.findViewById<TextView>(R.id.dialogPhone)
        // An empty phone hides the whole phone section, using GONE so it takes no space, rather
        // than showing a blank number.
        if (transport.phone.isNotEmpty()) {
            phoneText.text = transport.phone
            phoneSection.visibility = View.VISIBLE
        } else {
            phoneSection.visibility = View.GONE
        }

        // The call button stays clickable even when the phone section is hidden, so the empty case
        // is handled here with a toast.
        dialog.findViewById<LinearLayout>(R.id.dialogBtnCall).setOnClickListener {
            if (transport.phone.isNotEmpty()) {
                // ACTION_DIAL only opens the dialer with the number filled in. The user still
                // places the call, so no call permission is involved.
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse("tel:${transport.phone}")
                }
                startActivity(intent)
            } else {
                Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnMap).setOnClickListener {
            // Uses the entry's locationUrl if present. Otherwise it builds a geo: search from the
            // address.
            if (transport.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(transport.locationUrl))
                startActivity(intent)
            } else {
                // Uri.encode percent-escapes the address, so spaces and symbols do not break the
                // query string.
                val gmmIntentUri =
                    Uri.parse("geo:0,0?q=" + Uri.encode(transport.address))
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                startActivity(mapIntent)
            }
        }

        dialog.show()
    }

    private fun setupSearch() {
        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Each change re-runs the filter from the full transportList with the current text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterTransports(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Rebuilds filteredList from transportList. Example: the query "bus" keeps an entry whose
     * address contains "Bus Stand", since matching ignores case.
     */
    private fun filterTransports(query: String) {
        filteredList.clear()
        // An empty query shows all transports.
        if (query.isEmpty()) {
            filteredList.addAll(transportList)
        } else {
            for (transport in transportList) {
                // Only name and address are searched. The type shown in the dialog is not matched.
                if (transport.name.contains(query, ignoreCase = true) ||
                    transport.address.contains(query, ignoreCase = true)) {
                    filteredList.add(transport)
                }
            }
        }
        // Redraws the whole list, since any row may have been added or removed.
        adapter.notifyDataSetChanged()
    }

    private fun loadTransports() {
        val database = FirebaseDatabase.getInstance()
        val transportsRef = database.getReference("transports")

        // This listener stays attached until onDestroy and fires on every change under
        // "transports", rebuilding the whole list each time.
        dataRef = transportsRef
        eventListener = transportsRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                transportList.clear()
                // Each direct child of "transports" is converted to a Transport. A child that
                // getValue turns into null is skipped.
                for (transportSnapshot in snapshot.children) {
                    val transport = transportSnapshot.getValue(Transport::class.java)
                    transport?.let { transportList.add(it) }
                }
                // The search text still in the box applies to the new data too.
                filterTransports(searchEditText.text.toString())
            }

            // A failed read leaves the current list in place and only shows a short toast.
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@TransportListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skipped when no listener was ever attached. After removal, later changes under
        // "transports" no longer reach this activity.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
