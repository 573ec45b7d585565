/*
 * Lists schools from the "schools" database node, with live text search and a detail dialog for
 * each row. schoolList holds every loaded school, and filteredList, the list the adapter shows, is
 * rebuilt from it by filterSchools. Both the search box and the database callback go through
 * filterSchools. For that reason the adapter and searchEditText must be bound before any data
 * arrives. Tapping a row opens a dialog that can start a dialer or a map intent. onDestroy
 * detaches the database listener.
 */
package com.cyranix.sarishabari.presentation.ui

import android.app.ActionBar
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
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.School
import com.cyranix.sarishabari.presentation.ui.adapter.SchoolAdapter

class SchoolListActivity : AppCompatActivity() {

    /**
     * Kept so onDestroy can remove the listener from the reference it was added to.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SchoolAdapter
    /**
     * Holds all loaded schools; it is never shown directly.
     */
    private val schoolList = mutableListOf<School>()
    /**
     * The same instance is given to the adapter and is only cleared and refilled, so the adapter
     * sees each filter result.
     */
    private val filteredList = mutableListOf<School>()
    private lateinit var searchEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_school_list)

        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setupToolbar()
        setupRecyclerView()
        // Must run before loadSchools, because onDataChange reads searchEditText.
        setupSearch()
        loadSchools()
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.schoolRecyclerView)
        // The click lambda receives the tapped school and opens its detail dialog.
        adapter = SchoolAdapter(filteredList) { school ->
            showSchoolDetailDialog(school)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showSchoolDetailDialog(school: School) {
        // A new dialog is built on each tap and is not stored.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_school_detail)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Width is 90% of the screen width, truncated. For example, 1080 px gives 972 px. Height
        // wraps the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), ActionBar.LayoutParams.WRAP_CONTENT)

        val image = dialog.findViewById<ImageView>(R.id.dialogSchoolImage)

        // With an empty imageUrl no request is made and the ImageView keeps its layout image.
        // Otherwise Coil shows the placeholder while loading and on error, and crops the result to
        // a circle.
        if (school.imageUrl.isNotEmpty()) {
            val request = ImageRequest.Builder(image.context)
                .data(school.imageUrl)
                .target(image)
                .crossfade(true)
                .placeholder(R.drawable.ic_school_placeholder)
                .error(R.drawable.ic_school_placeholder)
                .transformations(CircleCropTransformation())
                .build()
            Coil.imageLoader(image.context).enqueue(request)
        }

        dialog.findViewById<TextView>(R.id.dialogSchoolName).text = school.name
        dialog.findViewById<TextView>(R.id.dialogSchoolType).text = school.type
        dialog.findViewById<TextView>(R.id.dialogAddress).text = school.address

        val estSection = dialog.findViewById<LinearLayout>(R.id.establishedSection)
        val estText = dialog.findViewById<TextView>(R.id.dialogEstablished)
        // An empty established value hides the whole row instead of showing a blank label.
        if (school.established.isNotEmpty()) {
            estText.text = school.established
            estSection.visibility = View.VISIBLE
        } else estSection.visibility = View.GONE

        val phoneSection = dialog.findViewById<LinearLayout>(R.id.phoneSection)
        val phoneText = dialog.findViewById<TextView>(R.id.dialogPhone)
        if (school.phone.isNotEmpty()) {
            phoneText.text = school.phone
            phoneSection.visibility = View.VISIBLE
        } else phoneSection.visibility = View.GONE

        dialog.findViewById<LinearLayout>(R.id.dialogBtnCall).setOnClickListener {
            // ACTION_DIAL opens the dialer with "tel:" plus the number filled in; it does not
            // place the call.
            if (school.phone.isNotEmpty()) {
                val i = Intent(Intent.ACTION_DIAL)
                i.data = Uri.parse("tel:${school.phone}")
                startActivity(i)
            } else Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnMap).setOnClickListener {
            // A stored locationUrl is opened as given. Otherwise a geo query is built from the
            // encoded address. For example, "Main Road" becomes geo:0,0?q=Main%20Road.
            if (school.locationUrl.isNotEmpty()) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(school.locationUrl)))
            } else {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("geo:0,0?q=${Uri.encode(school.address)}")
                startActivity(i)
            }
        }
        dialog.show()
    }

    private fun setupSearch() {
        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Filtering runs on every text change, not only when editing ends.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { filterSchools(s.toString()) }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Matching ignores case and checks name or address. For example, "high" matches "Central High
     * School". An empty query restores every school, but a query of only spaces is not empty and
     * is searched as typed.
     */
    private fun filterSchools(query: String) {
        filteredList.clear()
        if (query.isEmpty()) {
            filteredList.addAll(schoolList)
        } else {
            for (school in schoolList) {
                if (school.name.contains(query, true) || school.address.contains(query, true)) {
                    filteredList.add(school)
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun loadSchools() {
        val database = FirebaseDatabase.getInstance()
        val schoolsRef = database.getReference("schools")

        dataRef = schoolsRef
        eventListener = schoolsRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The full list is rebuilt on each change, and children that map to null are
                // skipped.
                schoolList.clear()
                for (schoolSnapshot in snapshot.children) {
                    val school = schoolSnapshot.getValue(School::class.java)
                    if (school != null) {
                        schoolList.add(school)
                    }
                }
                // The search text still in the box applies to the new data too.
                filterSchools(searchEditText.text.toString())
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@SchoolListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener only if one was registered.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
