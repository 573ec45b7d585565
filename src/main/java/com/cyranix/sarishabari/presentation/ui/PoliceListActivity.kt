/*
 * Shows a searchable list of police records read from the "police" node of Firebase Realtime
 * Database, and opens a detail dialog for the entry that was tapped. onCreate runs toolbar, list,
 * search and then the database listener. That order matters because later steps use fields that
 * earlier ones assign. Both the database callback and the search box feed filterPolice, which
 * rebuilds filteredList from policeList and redraws the adapter. The dialog's buttons hand off to
 * the phone dialer or a map app, and onDestroy detaches the listener.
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
import com.cyranix.sarishabari.domain.model.Police
import com.cyranix.sarishabari.presentation.ui.adapter.PoliceAdapter

class PoliceListActivity : AppCompatActivity() {

    /**
     * Kept so onDestroy can remove eventListener from the exact reference it was added to. It is
     * null until loadPoliceData runs, which the safe calls in onDestroy allow for.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PoliceAdapter
    private lateinit var searchEditText: EditText
    
    /**
     * policeList holds every record from the latest snapshot. filteredList is what the adapter
     * shows; it is only cleared and refilled in place, never reassigned.
     */
    private val policeList = mutableListOf<Police>()
    private val filteredList = mutableListOf<Police>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_police_list)

        window.statusBarColor = getColor(R.color.primary_green)
        
        // Requests dark status bar icons so they stay visible on the colour set above.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setupToolbar()
        // Has to come before setupSearch and loadPoliceData, because both reach filterPolice,
        // which touches the lateinit adapter.
        setupRecyclerView()
        setupSearch()
        // Last, because the data callback reads searchEditText, which setupSearch assigns.
        loadPoliceData()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.policeRecyclerView)
        
        // ক্লিক হ্যান্ডলার - ডায়ালগ ওপেন করবে
        adapter = PoliceAdapter(filteredList) { person ->
            showPoliceDetailDialog(person)
        }
        
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showPoliceDetailDialog(person: Police) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_police_detail)
        // A transparent window background removes the stock dialog frame, so the layout's own
        // background is what shows.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog takes 90% of the display width (for example, 720 px becomes 648 px), and its
        // height wraps the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.90).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        // ছবি সেট করা (Coil transformation অ্যাড করা হয়েছে গোল করার জন্য)
        val policeImage = dialog.findViewById<ImageView>(R.id.dialogPoliceImage)
        // No request is made for an empty URL; for a URL that fails to load, the placeholder icon
        // also serves as the error image.
        if (person.imageUrl.isNotEmpty()) {
            policeImage.load(person.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_police)
                error(R.drawable.ic_tool_police)
                transformations(CircleCropTransformation())
            }
        }

        // নাম, ধরন ও ঠিকানা সেট করা
        dialog.findViewById<TextView>(R.id.dialogPoliceName).text = person.name
        dialog.findViewById<TextView>(R.id.dialogPoliceType).text = person.type
        dialog.findViewById<TextView>(R.id.dialogAddress).text = person.address

        // ফোন নম্বর সেকশন লজিক
        val phoneSection = dialog.findViewById<LinearLayout>(R.id.phoneSection)
        val phoneText = dialog.findViewById<TextView>(R.id.dialogPhone)
        // Setting the whole section to GONE, rather than only phoneText, collapses the row's space
        // as well.
        if (person.phone.isNotEmpty()) {
            phoneText.text = person.phone
            phoneSection.visibility = View.VISIBLE
        } else {
            phoneSection.visibility = View.GONE
        }

        // কল বাটন
        dialog.findViewById<LinearLayout>(R.id.dialogBtnCall).setOnClickListener {
            if (person.phone.isNotEmpty()) {
                // ACTION_DIAL fills the dialer with tel: plus the number and leaves placing the
                // call to the user.
                val intent = Intent(Intent.ACTION_DIAL, "tel:${person.phone}".toUri())
                startActivity(intent)
            } else {
                Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        // ম্যাপ বাটন
        dialog.findViewById<LinearLayout>(R.id.dialogBtnMap).setOnClickListener {
            // The stored link is preferred. Otherwise the URL-encoded address is added to
            // geo:0,0?q=; for example, "Thana Road" becomes geo:0,0?q=Thana%20Road, which map apps
            // treat as a place search.
            if (person.locationUrl.isNotEmpty()) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(person.locationUrl)))
            } else {
                val gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(person.address))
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
                // Called on every change, so each keystroke filters the full policeList again.
                filterPolice(s.toString())
            }
            
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Only name and type are searched, as substrings ignoring case, though the dialog also shows
     * the address. For example, "station" finds a type of "Police Station", but an entry that
     * matches only in its address is not listed. An empty query restores the full list.
     */
    private fun filterPolice(query: String) {
        filteredList.clear()
        
        if (query.isEmpty()) {
            filteredList.addAll(policeList)
        } else {
            for (police in policeList) {
                if (police.name.contains(query, ignoreCase = true) || 
                    police.type.contains(query, ignoreCase = true)) {
                    filteredList.add(police)
                }
            }
        }
        
        // A full refresh, since the refilled list can differ at any position.
        adapter.notifyDataSetChanged()
    }

    private fun loadPoliceData() {
        val database = FirebaseDatabase.getInstance()
        val policeRef = database.getReference("police")

        // Fires with the initial data and after every change; each call rebuilds policeList and
        // filters it again by the search text.
        dataRef = policeRef
        // addValueEventListener returns the listener it was given, so eventListener is the object
        // to remove later.
        eventListener = policeRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                policeList.clear()
                
                for (policeSnapshot in snapshot.children) {
                    // Children whose value maps to null are skipped rather than added.
                    val police = policeSnapshot.getValue(Police::class.java)
                    police?.let { policeList.add(it) }
                }
                
                // The search text still in the box applies to the new data too.
                filterPolice(searchEditText.text.toString())
            }

            override fun onCancelled(error: DatabaseError) {
                // Only a toast is shown; policeList and filteredList keep their previous contents.
                Toast.makeText(this@PoliceListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further updates from reaching this activity after it is gone; if loading never
        // started, both values are null and nothing happens.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
