/*
 * Lists hospitals from the "hospitals" node of Firebase Realtime Database, with a search box that
 * narrows the list by name or address and a detail dialog that has call and map actions. Two lists
 * are kept: hospitalList holds everything from the latest snapshot, and filteredList, which the
 * adapter displays, is rebuilt from it by filterHospitals. Both a database update and a keystroke
 * pass through filterHospitals, so the shown rows match the current search text. onCreate sets up
 * the adapter and the search field before loading, since the listener touches both, and onDestroy
 * detaches the listener.
 */
package com.cyranix.sarishabari.presentation.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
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
import com.cyranix.sarishabari.domain.model.Hospital
import com.cyranix.sarishabari.presentation.ui.adapter.HospitalAdapter

class HospitalListActivity : AppCompatActivity() {

    /**
     * Kept so onDestroy removes the listener from the reference it was added to.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: HospitalAdapter
    /**
     * The full data from the last snapshot; it is never given to the adapter and is only read by
     * filterHospitals.
     */
    private val hospitalList = mutableListOf<Hospital>()
    /**
     * Backs the adapter and is cleared and refilled in place, so the adapter's reference stays
     * valid.
     */
    private val filteredList = mutableListOf<Hospital>()
    private lateinit var searchEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hospital_list)
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = true

        setupToolbar()
        setupRecyclerView()
        setupSearch()
        // Runs last because onDataChange calls filterHospitals, which reads searchEditText and
        // adapter, both lateinit and set by the calls above.
        loadHospitals()
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.hospitalRecyclerView)
        adapter = HospitalAdapter(filteredList) { hospital ->
            showHospitalDetailDialog(hospital)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showHospitalDetailDialog(hospital: Hospital) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_hospital_detail)

        // dialog এর width ও height সেট করা
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(0))
            // The dialog is 90% of screen width: a 1080 px wide screen gives 972 px, and the
            // height wraps the content.
            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val image = dialog.findViewById<ImageView>(R.id.dialogHospitalImage)

        // কয়েল দিয়ে ছবি লোড করা
        if (hospital.imageUrl.isNotEmpty()) {
            image.load(hospital.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_hospital_placeholder)
                error(R.drawable.ic_hospital_placeholder)
                // The loaded image is cropped to a circle, and the placeholder drawable fills the
                // view while loading or after a failed load.
                transformations(CircleCropTransformation())
            }
        }

        dialog.findViewById<TextView>(R.id.dialogHospitalName).text = hospital.name
        dialog.findViewById<TextView>(R.id.dialogHospitalType).text = hospital.type
        dialog.findViewById<TextView>(R.id.dialogAddress).text = hospital.address

        // ফোন নন্বর দেখানো
        val phoneSection = dialog.findViewById<android.widget.LinearLayout>(R.id.phoneSection)
        val phoneText = dialog.findViewById<TextView>(R.id.dialogPhone)

        // An empty phone hides the whole section, so no blank phone row appears.
        if (hospital.phone.isNotEmpty()) {
            phoneText.text = hospital.phone
            phoneSection.visibility = android.view.View.VISIBLE
        } else {
            phoneSection.visibility = android.view.View.GONE
        }

        // হাসপাতালে কল করার বাটন
        dialog.findViewById<android.widget.LinearLayout>(R.id.dialogBtnCall).setOnClickListener {
            // The phone is checked again at tap time. ACTION_DIAL opens the dialer with the number
            // filled in but does not place the call.
            if (hospital.phone.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${hospital.phone}")
                startActivity(intent)
            } else {
                Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        // ম্যাপে দেখার বাটন
        dialog.findViewById<android.widget.LinearLayout>(R.id.dialogBtnMap).setOnClickListener {
            // A stored location URL is opened as it is. Otherwise a geo: query searches by
            // address, URI-encoded so spaces and commas survive: "Main Road, Town" becomes
            // geo:0,0?q=Main%20Road%2C%20Town.
            if (hospital.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(hospital.locationUrl))
                startActivity(intent)
            } else {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("geo:0,0?q=${Uri.encode(hospital.address)}")
                startActivity(intent)
            }
        }

        dialog.show()
    }

    private fun setupSearch() {
        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Runs on every text change and rebuilds from the full list each time, so deleting
            // characters widens the results again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterHospitals(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Keeps hospitals whose name or address contains the query as a plain case-insensitive
     * substring; for example, "sad" matches the name "Sadar Hospital".
     */
    private fun filterHospitals(query: String) {
        filteredList.clear()
        // The check is isEmpty, not isBlank, so a single space counts as a real query and only
        // matches text that contains a space.
        if (query.isEmpty()) {
            filteredList.addAll(hospitalList)
        } else {
            for (hospital in hospitalList) {
                if (hospital.name.contains(query, ignoreCase = true) ||
                    hospital.address.contains(query, ignoreCase = true)) {
                    filteredList.add(hospital)
                }
            }
        }
        // Reached on both branches, so the list view reflects filteredList after every rebuild.
        adapter.notifyDataSetChanged()
    }

    private fun loadHospitals() {
        val database = FirebaseDatabase.getInstance()
        val hospitalsRef = database.getReference("hospitals")

        dataRef = hospitalsRef
        eventListener = hospitalsRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each snapshot replaces hospitalList wholesale; children that cannot be mapped to
                // Hospital come back null and are dropped.
                hospitalList.clear()
                for (hospSnapshot in snapshot.children) {
                    val hosp = hospSnapshot.getValue(Hospital::class.java)
                    hosp?.let { hospitalList.add(it) }
                }
                // The search text still in the box applies to the new data too.
                filterHospitals(searchEditText.text.toString())
            }

            // On failure both lists keep their earlier contents and only a toast is shown.
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@HospitalListActivity,
                    "ডাটা লোড করতে সমস্যা হয়েছে",
                    Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listener so database updates stop reaching this activity; if loadHospitals
        // never ran, both fields are null and nothing is removed.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
