/*
 * Shows one union's page: text from resources, replaced by live Realtime Database values when they
 * arrive, and a list of representatives. onCreate builds the toolbar and the list before it starts
 * the two value listeners, because the representatives callback calls the adapter. The
 * representatives callback clears and refills representativeList, the same list the adapter was
 * built on, then notifies it; that is how updates reach the screen. Each database reference is
 * kept with its listener so onDestroy can detach both.
 */
package com.cyranix.sarishabari.presentation.ui

import android.os.Bundle
import android.widget.TextView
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
import com.cyranix.sarishabari.domain.model.Representative
import com.cyranix.sarishabari.domain.model.UnionDetail
import com.cyranix.sarishabari.presentation.ui.adapter.RepresentativeAdapter

class SatpoaActivity : AppCompatActivity() {

    /**
     * Assigned in setupRepresentativesRecyclerView, which must run before any representatives
     * callback, or the notify call throws for an uninitialized property.
     */
    private lateinit var representativesAdapter: RepresentativeAdapter
    /**
     * This one instance is handed to the adapter and is only cleared and added to, never
     * reassigned, so the adapter always reads the current contents.
     */
    private val representativeList = mutableListOf<Representative>()

    /**
     * Each reference is stored with its listener so the listener can later be removed from the
     * same reference it was added to.
     */
    private var unionRef: DatabaseReference? = null
    private var unionListener: ValueEventListener? = null
    private var repsRef: DatabaseReference? = null
    private var repsListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_satpoa)

        window.statusBarColor = getColor(R.color.primary_green)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true

        setupToolbar()
        // Must come before loadRepresentatives, whose callback uses representativesAdapter.
        setupRepresentativesRecyclerView()
        loadUnionDetails()
        loadRepresentatives()
    }

    private fun setupRepresentativesRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.representativesRecyclerView)
        representativesAdapter = RepresentativeAdapter(representativeList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = representativesAdapter
    }

    private fun loadUnionDetails() {
        val descriptionTv = findViewById<TextView>(R.id.descriptionTv)
        val villagesTv = findViewById<TextView>(R.id.villagesTv)

        // Default fallback text from strings.xml
        descriptionTv.text = getString(R.string.satpoa_description)
        villagesTv.text = getString(R.string.satpoa_villages)

        val database = FirebaseDatabase.getInstance()
        unionRef = database.getReference("unions").child("satpoa")

        // addValueEventListener returns the listener it was given; it fires once with the current
        // value of unions/satpoa and again on every later change.
        unionListener = unionRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    val detail = snapshot.getValue(UnionDetail::class.java)
                    if (detail != null) {
                        // Only non-empty fields replace text, so an empty field keeps what is
                        // shown. For example, description "" and villages "A, B" leaves the
                        // description as it was and shows "A, B".
                        if (detail.description.isNotEmpty()) {
                            descriptionTv.text = detail.description
                        }
                        if (detail.villages.isNotEmpty()) {
                            villagesTv.text = detail.villages
                        }
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // Silently fail, keep default text
            }
        })
    }

    private fun loadRepresentatives() {
        val database = FirebaseDatabase.getInstance()
        repsRef = database.getReference("representatives")

        repsListener = repsRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Cleared before the exists check, so a deleted node empties the list instead of
                // leaving old rows.
                representativeList.clear()
                if (snapshot.exists()) {
                    // Each child that maps to a Representative with a matching area is kept. For
                    // example, three children with one match leave one row.
                    for (child in snapshot.children) {
                        val rep = child.getValue(Representative::class.java)
                        // Filter by the specific area for this union
                        if (rep != null && rep.area == "\u09b8\u09be\u09a4\u09aa\u09cb\u09df\u09be \u0987\u0989\u09a8\u09bf\u09df\u09a8") {
                            representativeList.add(rep)
                        }
                    }
                }
                // The whole list is rebuilt, so the entire data set is reported as changed.
                representativesAdapter.notifyDataSetChanged()
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@SatpoaActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each listener is removed only if it was stored; a null field skips its removal.
        unionListener?.let { unionRef?.removeEventListener(it) }
        repsListener?.let { repsRef?.removeEventListener(it) }
    }
}
