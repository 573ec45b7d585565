/*
 * Shows every record under the blood node of Firebase Realtime Database in a vertical
 * RecyclerView. onCreate builds the adapter around donorList and then attaches a value listener,
 * which refills that list on every change. onDestroy detaches the same listener through the stored
 * reference and listener fields.
 */
package com.cyranix.sarishabari.presentation.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.BloodDonor
import com.cyranix.sarishabari.presentation.ui.adapter.BloodDonorAdapter

class BloodDonorListActivity : AppCompatActivity() {

    /**
     * Both are kept so onDestroy can detach exactly the listener that loadDonorData attached.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: BloodDonorAdapter
    /**
     * Filled in place by onDataChange; this is the same instance that setupRecyclerView hands to
     * the adapter.
     */
    private val donorList = mutableListOf<BloodDonor>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blood_donor_list)

        // Status Bar Color Setup
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = true

        // Toolbar setup
        val toolbar: androidx.appcompat.widget.Toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Must run before loadDonorData, because the data callback calls notifyDataSetChanged on
        // the lateinit adapter.
        setupRecyclerView()
        loadDonorData()
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.bloodRecyclerView)
        adapter = BloodDonorAdapter(donorList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun loadDonorData() {
        val database = FirebaseDatabase.getInstance()
        val ref = database.getReference("blood")

        dataRef = ref
        // addValueEventListener fires once with the current contents of the node and again after
        // every change under it.
        eventListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each callback rebuilds the whole list from the snapshot. Children whose value
                // maps to null are skipped, and an empty node leaves an empty list.
                donorList.clear()
                for (itemSnapshot in snapshot.children) {
                    val donor = itemSnapshot.getValue(BloodDonor::class.java)
                    donor?.let{donorList.add(it)}
                }
                adapter.notifyDataSetChanged()
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@BloodDonorListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
