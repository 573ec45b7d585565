/*
 * Shows doctors from the "doctors" database node in a list that a search box narrows. A tap opens
 * a detail dialog with call and map buttons. onCreate must set up the list before the search box
 * and the loader, because both end in adapter.notifyDataSetChanged. Each database update replaces
 * doctorList and reruns the current query into filteredList, and the listener stays registered
 * until onDestroy removes it.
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
import com.cyranix.sarishabari.domain.model.Doctor
import com.cyranix.sarishabari.presentation.ui.adapter.DoctorAdapter

class DoctorListActivity : AppCompatActivity() {

    /**
     * Both are kept so onDestroy can detach the exact listener from the exact reference it was
     * added to.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: DoctorAdapter
    /**
     * Everything from the latest snapshot; filtering only reads this list.
     */
    private val doctorList = mutableListOf<Doctor>()
    // The adapter shows this list, so it is cleared and refilled in place.
    private val filteredList = mutableListOf<Doctor>()
    /**
     * Read inside the database callback, so setupSearch has to run before loadDoctors.
     */
    private lateinit var searchEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctor_list)
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        setupRecyclerView()
        setupSearch()
        loadDoctors()
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.doctorRecyclerView)
        // A tap passes the tapped Doctor straight to the detail dialog.
        adapter = DoctorAdapter(filteredList) { doctor -> showDoctorDetailDialog(doctor) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showDoctorDetailDialog(doctor: Doctor) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_doctor_detail)
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        // Width is 90% of the screen, so a 1080-pixel-wide screen gives 972 pixels; height wraps
        // the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        // With an empty URL no load starts, so the layout's own image stays in place.
        if (doctor.imageUrl.isNotEmpty()) {
            dialog.findViewById<ImageView>(R.id.dialogDoctorImage).load(doctor.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_doctor_placeholder)
                error(R.drawable.ic_doctor_placeholder)
                transformations(CircleCropTransformation())
            }
        }

        dialog.findViewById<TextView>(R.id.dialogDoctorName).text = doctor.name
        dialog.findViewById<TextView>(R.id.dialogDoctorSpecialty).text = doctor.specialty
        dialog.findViewById<TextView>(R.id.dialogHospital).text = doctor.hospital
        dialog.findViewById<TextView>(R.id.dialogAddress).text = doctor.address

        // Rows whose value is empty are hidden.
        showSection(dialog, R.id.phoneSection, R.id.dialogPhone, doctor.phone)
        showSection(dialog, R.id.experienceSection, R.id.dialogExperience, doctor.experience)
        showSection(dialog, R.id.educationSection, R.id.dialogEducation, doctor.education)
        showSection(dialog, R.id.timeSection, R.id.dialogTime, doctor.availableTime)
        showSection(dialog, R.id.feeSection, R.id.dialogFee, doctor.fee)

        dialog.findViewById<LinearLayout>(R.id.dialogBtnCall).setOnClickListener {
            // This code does not hide the call button when the phone row is hidden, so an empty
            // number is caught here with a toast.
            if (doctor.phone.isNotEmpty()) {
                // ACTION_DIAL opens the dialer with the number filled in and places no call
                // itself.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${doctor.phone}")))
            } else {
                Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnMap).setOnClickListener {
            // A stored location link wins. Otherwise the address becomes a geo search, so "Station
            // Road" gives geo:0,0?q=Station%20Road.
            val uri = if (doctor.locationUrl.isNotEmpty()) Uri.parse(doctor.locationUrl)
            else Uri.parse("geo:0,0?q=${Uri.encode(doctor.address)}")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        dialog.show()
    }

    /**
     * Sets the text first, even to an empty string, then uses GONE rather than INVISIBLE so a
     * hidden row takes no space.
     */
    private fun showSection(dialog: Dialog, sectionId: Int, textId: Int, value: String) {
        dialog.findViewById<TextView>(textId).text = value
        dialog.findViewById<LinearLayout>(sectionId).visibility = if (value.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun setupSearch() {
        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // s holds the whole current text, not just the edit, so each call filters on the
                // full query.
                filterDoctors(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Rebuilds filteredList from doctorList. An empty query keeps every doctor; otherwise a doctor
     * stays when the name or address contains the query, ignoring case. For example, "sta" keeps a
     * doctor at "Station Road". Specialty and hospital are never searched.
     */
    private fun filterDoctors(query: String) {
        filteredList.clear()
        for (doctor in doctorList) {
            if (query.isEmpty() || doctor.name.contains(query, ignoreCase = true) ||
                doctor.address.contains(query, ignoreCase = true)) {
                filteredList.add(doctor)
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun loadDoctors() {
        // The listener covers the whole node, so any change under it delivers a full new snapshot.
        val ref = FirebaseDatabase.getInstance().getReference("doctors")
        dataRef = ref
        eventListener = ref
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Clearing first makes each snapshot replace the previous data rather than add
                    // to it.
                    doctorList.clear()
                    for (child in snapshot.children) {
                        // Children that map to null are skipped; fields missing from a child keep
                        // their empty defaults.
                        child.getValue(Doctor::class.java)?.let { doctorList.add(it) }
                    }
                    // The search text still in the box applies to the new data too.
                    filterDoctors(searchEditText.text.toString())
                }

                override fun onCancelled(error: DatabaseError) {
                    // On failure the lists and the screen are left as they were, and only a short
                    // toast appears.
                    Toast.makeText(this@DoctorListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching stops callbacks into this finished activity; the let skips it when no listener
        // was ever registered.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
