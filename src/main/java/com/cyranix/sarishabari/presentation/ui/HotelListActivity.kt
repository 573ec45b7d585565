/*
 * Shows a searchable list of hotels read from the "hotels" node of Firebase Realtime Database, and
 * opens a detail dialog with call and map actions when a row is tapped. Data flows from the
 * database listener into hotelList, then through filterHotels into filteredList, which is the list
 * the adapter was built with, and the adapter is then told to redraw. Both lists are rebuilt from
 * scratch on each change. onCreate must wire the adapter and the search box before loading,
 * because the listener and the filter use both.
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
import com.cyranix.sarishabari.domain.model.Hotel
import com.cyranix.sarishabari.presentation.ui.adapter.HotelAdapter

class HotelListActivity : AppCompatActivity() {

    /**
     * Kept so onDestroy can detach the same listener from the same reference; both stay null if
     * loading never started.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchEditText: EditText
    private lateinit var adapter: HotelAdapter
    /**
     * Holds every hotel from the last snapshot; it is never shown directly and only serves as the
     * source for filtering.
     */
    private val hotelList = mutableListOf<Hotel>()
    /**
     * The same list instance is handed to HotelAdapter, and it is only cleared and refilled in
     * place, never reassigned.
     */
    private val filteredList = mutableListOf<Hotel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotel_list)

        // Standard Status Bar Setup
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        // Order matters: the loadHotels callback calls filterHotels, which uses adapter and reads
        // searchEditText, both lateinit, so setupRecyclerView and setupSearch must run first.
        setupToolbar()
        setupRecyclerView()
        setupSearch()
        loadHotels()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The back arrow just finishes the activity, and onDestroy then detaches the database
        // listener.
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.hotelRecyclerView)
        adapter = HotelAdapter(filteredList) { hotel -> showHotelDetailDialog(hotel) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showHotelDetailDialog(hotel: Hotel) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_hotel_detail)
        
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Width is 90% of the screen, for example 1080 px becomes 972 px, and height follows the
        // content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)

        val image = dialog.findViewById<ImageView>(R.id.dialogHotelImage)
        // With an empty URL nothing is loaded, so the view keeps whatever the layout gives it; if
        // loading fails, the error drawable is shown instead, circle-cropped like the image.
        if (hotel.imageUrl.isNotEmpty()) {
            image.load(hotel.imageUrl) {
                crossfade(true)
                placeholder(android.R.drawable.ic_menu_myplaces)
                error(android.R.drawable.ic_menu_myplaces)
                transformations(CircleCropTransformation())
            }
        }
        dialog.findViewById<TextView>(R.id.dialogHotelName).text = hotel.name
        dialog.findViewById<TextView>(R.id.dialogHotelType).text = hotel.type
        dialog.findViewById<TextView>(R.id.dialogAddress).text = hotel.address

        val phoneSection = dialog.findViewById<LinearLayout>(R.id.phoneSection)
        val phoneText = dialog.findViewById<TextView>(R.id.dialogPhone)
        // An empty phone hides the whole phone row, not just the number text.
        if (hotel.phone.isNotEmpty()) {
            phoneText.text = hotel.phone
            phoneSection.visibility = View.VISIBLE
        } else {
            phoneSection.visibility = View.GONE
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnCall).setOnClickListener {
            // The call button stays clickable even when the phone row is hidden, so the empty case
            // shows a toast instead of dialing. ACTION_DIAL only opens the dialer with the number
            // filled in.
            if (hotel.phone.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL).apply { data = "tel:${hotel.phone}".toUri() }
                startActivity(intent)
            } else {
                Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnMap).setOnClickListener {
            // A stored locationUrl takes priority; otherwise the address becomes a geo search, for
            // example "Main Road" gives geo:0,0?q=Main%20Road.
            if (hotel.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, hotel.locationUrl.toUri())
                startActivity(intent)
            } else {
                val gmmIntentUri = "geo:0,0?q=${Uri.encode(hotel.address)}".toUri()
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                startActivity(mapIntent)
            }
        }

        dialog.show()
    }

    private fun setupSearch() {
        searchEditText = findViewById(R.id.searchEditText)
        // Fires on every keystroke and rescans the whole hotel list each time.
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterHotels(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * An empty query copies every hotel; otherwise a hotel is kept if its name or address contains
     * the query, ignoring case, so "road" matches the address "Station Road". Type is not
     * searched. The whole list is redrawn because any row may have changed.
     */
    private fun filterHotels(query: String) {
        filteredList.clear()
        if (query.isEmpty()) {
            filteredList.addAll(hotelList)
        } else {
            for (hotel in hotelList) {
                if (hotel.name.contains(query, ignoreCase = true) || 
                    hotel.address.contains(query, ignoreCase = true)) {
                    filteredList.add(hotel)
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun loadHotels() {
        val database = FirebaseDatabase.getInstance()
        val ref = database.getReference("hotels")

        // The listener stays attached until onDestroy and fires again on every change under
        // "hotels", not just once.
        dataRef = ref
        eventListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                hotelList.clear()
                // Each child under "hotels" is one hotel; children that map to null are skipped.
                for (postSnapshot in snapshot.children) {
                    val hotel = postSnapshot.getValue(Hotel::class.java)
                    if (hotel != null) {
                        hotelList.add(hotel)
                    }
                }
                // The search text still in the box applies to the new data too.
                filterHotels(searchEditText.text.toString())
            }

            // On failure the current lists are left as they are and only a short toast is shown.
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@HotelListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops database updates from reaching a destroyed activity; if loading never started,
        // both fields are null and nothing happens.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
