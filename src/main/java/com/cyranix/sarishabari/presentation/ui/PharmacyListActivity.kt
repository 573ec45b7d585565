/*
 * Shows pharmacies from the "pharmacies" node of Firebase Realtime Database in a list that updates
 * live. onCreate sets up the toolbar, then the RecyclerView and its adapter over pharmacyList,
 * then starts loading. That order matters because the listener's callback uses the adapter. The
 * listener is kept with its reference so onDestroy can detach it.
 */
package com.cyranix.sarishabari.presentation.ui

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Pharmacy
import com.cyranix.sarishabari.presentation.ui.adapter.PharmacyAdapter

class PharmacyListActivity : AppCompatActivity() {

    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PharmacyAdapter
    /**
     * The adapter holds this instance, so the listener changes it in place; assigning a new list
     * would leave the adapter showing the old one.
     */
    private var pharmacyList = mutableListOf<Pharmacy>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pharmacy_list)

        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setupToolbar()
        setupRecyclerView()
        loadPharmacyData()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Tapping the toolbar's navigation icon simply closes this screen.
        toolbar.setNavigationOnClickListener {
            finish() // Back button works
        }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.pharmacyRecyclerView)
        adapter = PharmacyAdapter(pharmacyList)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun loadPharmacyData() {
        val database = FirebaseDatabase.getInstance()
        val ref = database.getReference("pharmacies") // Firebase node name "pharmacies"

        dataRef = ref
        eventListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Clearing and then refilling replaces the list on every update. If the node is
                // missing there are no children, so the list ends up empty.
                pharmacyList.clear()
                for (snap in snapshot.children) {
                    val item = snap.getValue(Pharmacy::class.java)
                    // Null results are skipped rather than added.
                    if (item != null) {
                        pharmacyList.add(item)
                    }
                }
                adapter.notifyDataSetChanged()
            }

            override fun onCancelled(error: DatabaseError) {
                // On failure the list is left as it was, and only a short message is shown.
                Toast.makeText(this@PharmacyListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listener so updates stop reaching this destroyed screen; nothing happens if
        // none was added.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
