/*
 * onCreate sets up the toolbar, list, search box and database listener in that order. The list
 * comes first because filtering and loading both call adapter.notifyDataSetChanged. mechanicList
 * holds the latest snapshot and filteredList holds the rows on screen, and every snapshot and
 * keystroke rebuilds filteredList from the search text. The dialog's call and map buttons hand off
 * to other apps, and onDestroy removes the listener.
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
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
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
import com.cyranix.sarishabari.domain.model.Mechanic
import com.cyranix.sarishabari.presentation.ui.adapter.MechanicAdapter

/**
 * Shows mechanics read from the "mechanics" database node, with a text filter and a detail dialog
 * for each entry.
 */
class MechanicListActivity : AppCompatActivity() {

    /**
     * Kept so onDestroy can unregister the listener from the reference it was registered on.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MechanicAdapter
    /**
     * Read by the database callback, so setupSearch must run before loadMechanicData.
     */
    private lateinit var searchEditText: EditText
    /**
     * Complete contents of the latest snapshot; filtering only reads this list.
     */
    private val mechanicList = mutableListOf<Mechanic>()
    /**
     * Passed to the adapter by reference, so filterMechanics clears and refills this same object
     * rather than swapping it.
     */
    private val filteredList = mutableListOf<Mechanic>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mechanic_list)

        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setupToolbar()
        setupRecyclerView()
        setupSearch()
        loadMechanicData()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.mechanicRecyclerView)

        // A tap hands the tapped Mechanic to the detail dialog.
        adapter = MechanicAdapter(filteredList) { mechanic ->
            showMechanicDetailDialog(mechanic)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showMechanicDetailDialog(mechanic: Mechanic) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_mechanic_detail)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // 0.90 of the screen width, so 1440 pixels gives 1296; height wraps the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.90).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        val mechanicImage = dialog.findViewById<ImageView>(R.id.dialogMechanicImage)
        // An empty URL starts no load, leaving whatever image the layout defines.
        if (mechanic.imageUrl.isNotEmpty()) {
            mechanicImage.load(mechanic.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_mechanic)
                error(R.drawable.ic_tool_mechanic)
                transformations(CircleCropTransformation())
            }
        }

        dialog.findViewById<TextView>(R.id.dialogMechanicName).text = mechanic.name
        dialog.findViewById<TextView>(R.id.dialogMechanicType).text = mechanic.type
        dialog.findViewById<TextView>(R.id.dialogAddress).text = mechanic.address

        val phoneSection = dialog.findViewById<LinearLayout>(R.id.phoneSection)
        val phoneText = dialog.findViewById<TextView>(R.id.dialogPhone)
        // The phone text is filled in only when present; otherwise the row goes GONE and gives up
        // its space.
        if (mechanic.phone.isNotEmpty()) {
            phoneText.text = mechanic.phone
            phoneSection.visibility = View.VISIBLE
        } else {
            phoneSection.visibility = View.GONE
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnCall).setOnClickListener {
            // This code never hides the call button, so an empty number leads to a toast rather
            // than the dialer.
            if (mechanic.phone.isNotEmpty()) {
                // toUri is the core-ktx shorthand for Uri.parse; ACTION_DIAL only fills in the
                // number and places no call.
                val intent = Intent(Intent.ACTION_DIAL, "tel:${mechanic.phone}".toUri())
                startActivity(intent)
            } else {
                Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnMap).setOnClickListener {
            // A stored location link is opened directly. Otherwise the encoded address becomes a
            // geo search, so "Old Bus Stand" gives geo:0,0?q=Old%20Bus%20Stand.
            if (mechanic.locationUrl.isNotEmpty()) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mechanic.locationUrl)))
            } else {
                val gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(mechanic.address))
                startActivity(Intent(Intent.ACTION_VIEW, gmmIntentUri))
            }
        }

        dialog.show()
    }

    private fun setupSearch() {
        searchEditText = findViewById(R.id.searchEditText)

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // s is the entire current text, so each keystroke filters on the full query.
                filterMechanics(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Rebuilds filteredList from mechanicList. An empty query copies everything; otherwise a
     * mechanic stays if the name, type or address contains the query, ignoring case. For example,
     * "bike" keeps one whose type is "Bike Repair" even when the name and address lack it.
     */
    private fun filterMechanics(query: String) {
        filteredList.clear()

        if (query.isEmpty()) {
            filteredList.addAll(mechanicList)
        } else {
            for (mechanic in mechanicList) {
                if (mechanic.name.contains(query, ignoreCase = true) ||
                    mechanic.type.contains(query, ignoreCase = true) ||
                    mechanic.address.contains(query, ignoreCase = true)) {
                    filteredList.add(mechanic)
                }
            }
        }

        // Every row is rebound, since no per-item changes are worked out.
        adapter.notifyDataSetChanged()
    }

    private fun loadMechanicData() {
        val database = FirebaseDatabase.getInstance()
        // The listener below covers this whole node, so any change under it delivers a full new
        // snapshot.
        val mechanicRef = database.getReference("mechanics")

        dataRef = mechanicRef
        eventListener = mechanicRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Clearing first makes each snapshot replace the old data rather than add to it.
                mechanicList.clear()

                for (mechanicSnapshot in snapshot.children) {
                    // getValue fills a Mechanic from the child; missing fields keep their empty
                    // defaults, and null results are skipped.
                    val mechanic = mechanicSnapshot.getValue(Mechanic::class.java)
                    mechanic?.let { mechanicList.add(it) }
                }

                // The search text still in the box applies to the new data too.
                filterMechanics(searchEditText.text.toString())
            }

            override fun onCancelled(error: DatabaseError) {
                // On failure the rows already shown remain, and only a short toast reports it.
                Toast.makeText(this@MechanicListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further callbacks into this destroyed activity; let skips it if no listener was
        // registered.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
