/*
 * Lists units from the "fire_service" node under a search box and opens a detail dialog with call
 * and map actions on tap. The RecyclerView is set up before the search box and the loader, because
 * both end in adapter.notifyDataSetChanged. Every snapshot refills fireServiceList and reapplies
 * the box's text to produce filteredList. onDestroy removes the listener that loadFireServices
 * added.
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
import android.view.ViewGroup
import android.view.Window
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
import com.cyranix.sarishabari.domain.model.FireService
import com.cyranix.sarishabari.presentation.ui.adapter.FireServiceAdapter

class FireServiceListActivity : AppCompatActivity() {

    /**
     * Held so onDestroy can remove this listener from this same reference.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: FireServiceAdapter
    /**
     * Complete data from the newest snapshot; the filter reads it but never edits it.
     */
    private val fireServiceList = mutableListOf<FireService>()
    // The adapter shows this list, so it is cleared and refilled in place.
    private val filteredList = mutableListOf<FireService>()
    /**
     * This field is lateinit and read by onDataChange, so setupSearch must come before
     * loadFireServices.
     */
    private lateinit var searchEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fire_service_list)
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        setupRecyclerView()
        setupSearch()
        loadFireServices()
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.fireServiceRecyclerView)
        // The tapped FireService goes straight to the detail dialog.
        adapter = FireServiceAdapter(filteredList) { unit -> showFireServiceDetailDialog(unit) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showFireServiceDetailDialog(unit: FireService) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_fire_service_detail)
        // ColorDrawable(0) is fully transparent, so the dialog window paints no background of its
        // own.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        // 90% of the screen width, so 720 pixels becomes 648; height follows the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        // No load is started for an empty URL, so the image defined in the layout is kept.
        if (unit.imageUrl.isNotEmpty()) {
            dialog.findViewById<ImageView>(R.id.dialogFireServiceImage).load(unit.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_fire)
                error(R.drawable.ic_tool_fire)
                transformations(CircleCropTransformation())
            }
        }

        dialog.findViewById<TextView>(R.id.dialogFireServiceName).text = unit.name
        dialog.findViewById<TextView>(R.id.dialogFireServiceType).text = unit.type
        dialog.findViewById<TextView>(R.id.dialogAddress).text = unit.address

        // The phone text is set only when it is non-empty; otherwise the whole row is GONE and
        // takes no space.
        val phoneSection = dialog.findViewById<LinearLayout>(R.id.phoneSection)
        if (unit.phone.isNotEmpty()) {
            dialog.findViewById<TextView>(R.id.dialogPhone).text = unit.phone
            phoneSection.visibility = View.VISIBLE
        } else {
            phoneSection.visibility = View.GONE
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnCall).setOnClickListener {
            // The call button itself is never hidden here, so an empty phone is answered with a
            // toast instead of the dialer.
            if (unit.phone.isNotEmpty()) {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${unit.phone}")))
            } else {
                Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnMap).setOnClickListener {
            // locationUrl is preferred. Failing that, the encoded address goes into a geo query,
            // so "Bazar Road, Ward 2" gives q=Bazar%20Road%2C%20Ward%202.
            val uri = if (unit.locationUrl.isNotEmpty()) Uri.parse(unit.locationUrl)
            else Uri.parse("geo:0,0?q=${Uri.encode(unit.address)}")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        dialog.show()
    }

    private fun setupSearch() {
        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The full current text is passed, so filtering always starts from the whole
                // query.
                filterFireServices(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Empties filteredList and refills it from fireServiceList. A unit is kept when the query is
     * empty or appears, case-insensitively, in its name or address; for example, "ward 2" matches
     * the address "Ward 2, Bazar". The type field is not searched.
     */
    private fun filterFireServices(query: String) {
        filteredList.clear()
        for (unit in fireServiceList) {
            if (query.isEmpty() || unit.name.contains(query, ignoreCase = true) ||
                unit.address.contains(query, ignoreCase = true)) {
                filteredList.add(unit)
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun loadFireServices() {
        // Listening on the whole node means every change under it sends a fresh full snapshot.
        val ref = FirebaseDatabase.getInstance().getReference("fire_service")
        dataRef = ref
        eventListener = ref
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Cleared first so the new snapshot replaces the old data instead of being
                    // appended to it.
                    fireServiceList.clear()
                    for (child in snapshot.children) {
                        // Null results are skipped; a child lacking some fields still yields an
                        // object with empty strings for them.
                        child.getValue(FireService::class.java)?.let { fireServiceList.add(it) }
                    }
                    // The search text still in the box applies to the new data too.
                    filterFireServices(searchEditText.text.toString())
                }

                override fun onCancelled(error: DatabaseError) {
                    // Existing rows stay on screen; the failure is reported only by a short toast.
                    Toast.makeText(this@FireServiceListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener ends callbacks into this destroyed activity; let skips it if none
        // was added.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
