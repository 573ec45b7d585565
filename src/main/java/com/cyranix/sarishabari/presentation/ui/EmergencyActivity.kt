/*
 * Shows emergency contacts from the "emergency" node of Firebase Realtime Database, with a bottom
 * navigation bar that switches to other top-level screens. Each snapshot replaces emergencyList.
 * If no contact could be read, or the read is cancelled, six built-in contacts fill the list
 * instead. The adapter holds emergencyList by reference, so the list is changed in place and the
 * adapter is told afterwards. Leaving through the bottom bar starts the target screen and finishes
 * this one, and onDestroy detaches the database listener.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyranix.sarishabari.MainActivity
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.EmergencyContact
import com.cyranix.sarishabari.presentation.ui.adapter.EmergencyAdapter

class EmergencyActivity : AppCompatActivity() {
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: EmergencyAdapter
    /**
     * This is the adapter's own list object, so it is mutated in place and never reassigned.
     */
    private val emergencyList = mutableListOf<EmergencyContact>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency)
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        // setupRecyclerView must run before loadEmergencyContacts, because both database callbacks
        // use the lateinit adapter.
        setupToolbar()
        setupRecyclerView()
        setupBottomNavigation()
        loadEmergencyContacts()
    }
    
    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // This is set before the listener is attached, so marking this screen's tab does not
        // trigger navigation.
        bottomNav.selectedItemId = R.id.nav_services
        
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    val intent = Intent(this, MainActivity::class.java)
                    // CLEAR_TOP brings an existing MainActivity forward and drops the activities
                    // above it, SINGLE_TOP reuses it if it is already on top, and NO_ANIMATION
                    // skips the transition. finish() then removes this screen.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                    startActivity(intent)
                    finish()
                    true
                }
                // Returning true keeps the tab shown as selected.
                R.id.nav_services -> {
                    // ইতিমধ্যে আছেন, কিছু করবেন না
                    true
                }
                R.id.nav_news -> {
                    val intent = Intent(this, NewsListActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                    startActivity(intent)
                    finish()
                    true
                }
                R.id.nav_menu -> {
                    val intent = Intent(this, MenuActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                    startActivity(intent)
                    finish()
                    true
                }
                else -> false
            }
        }
    }
    
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
    }
    
    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.emergencyRecyclerView)
        adapter = EmergencyAdapter(emergencyList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }
    
    private fun loadEmergencyContacts() {
        val database = FirebaseDatabase.getInstance()
        val emergencyRef = database.getReference("emergency")
        
        dataRef = emergencyRef
        eventListener = emergencyRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Clearing makes each snapshot replace the previous contacts.
                emergencyList.clear()
                for (contactSnapshot in snapshot.children) {
                    val contact = contactSnapshot.getValue(EmergencyContact::class.java)
                    // Children that give null are left out.
                    if (contact != null) {
                        emergencyList.add(contact)
                    }
                }
                
                // Both a node with no children and one where every child gives null lead here,
                // e.g. zero children still shows six default contacts.
                if (emergencyList.isEmpty()) {
                    addDefaultEmergencyContacts()
                }
                // One refresh covers both the loaded and the default case.
                adapter.notifyDataSetChanged()
            }
            
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@EmergencyActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
                // After a failed read the defaults alone are shown, so the emergency numbers are
                // still available.
                emergencyList.clear()
                addDefaultEmergencyContacts()
                adapter.notifyDataSetChanged()
            }
        })
    }
    
    /**
     * This appends the six fixed contacts and does not clear the list itself: onDataChange calls it
     * only after the list was cleared and found empty, onCancelled right after clearing it.
     */
    private fun addDefaultEmergencyContacts() {
        emergencyList.addAll(listOf(
            EmergencyContact(
                id = "1",
                name = "জাতীয় জরুরি সেবা",
                type = "জরুরি সেবা",
                phone = "999",
                address = "সরিষাবাড়ী, জামালপুর"
            ),
            EmergencyContact(
                id = "2",
                name = "সরিষাবাড়ী থানা",
                type = "পুলিশ",
                phone = "0981-62022",
                address = "সরিষাবাড়ী, জামালপুর"
            ),
            EmergencyContact(
                id = "3",
                name = "ফায়ার সার্ভিস",
                type = "ফায়ার সার্ভিস",
                phone = "16163",
                address = "সরিষাবাড়ী, জামালপুর"
            ),
            EmergencyContact(
                id = "4",
                name = "উপজেলা স্বাস্থ্য কমপ্লেক্স",
                type = "অ্যাম্বুলেন্স",
                phone = "0981-62066",
                address = "সরিষাবাড়ী, জামালপুর"
            ),
            EmergencyContact(
                id = "5",
                name = "বিদ্যুৎ অফিস",
                type = "বিদ্যুৎ সেবা",
                phone = "16979",
                address = "সরিষাবাড়ী, জামালপুর"
            ),
            EmergencyContact(
                id = "6",
                name = "গ্যাস হেল্পলাইন",
                type = "গ্যাস সেবা",
                phone = "16496",
                address = "সরিষাবাড়ী, জামালপুর"
            )
        ))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching stops callbacks from reaching this destroyed activity and its adapter.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
