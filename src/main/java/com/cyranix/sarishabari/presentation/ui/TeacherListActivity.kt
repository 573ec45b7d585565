/*
 * Lists teachers from the realtime database "teachers" node, with live search and a detail dialog.
 * loadTeachers keeps a value listener that rebuilds teacherList on each change and then reapplies
 * the current search text. filterTeachers copies the matches into filteredList, which is the list
 * object the TeacherAdapter was built with, and notifies the adapter. Tapping a row opens a dialog
 * whose optional rows showSection shows or hides. onCreate must create the adapter and the search
 * box before loadTeachers, because the listener callback uses both, and onDestroy detaches the
 * listener.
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
import com.cyranix.sarishabari.domain.model.Teacher
import com.cyranix.sarishabari.presentation.ui.adapter.TeacherAdapter

class TeacherListActivity : AppCompatActivity() {

    /**
     * Kept together with eventListener so that onDestroy can remove the listener from that same
     * reference. Both are null until loadTeachers runs.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: TeacherAdapter
    /**
     * Holds all teachers from the last snapshot; only filtered copies of it reach the screen.
     */
    private val teacherList = mutableListOf<Teacher>()
    // The adapter shows this list, so it is cleared and refilled in place.
    private val filteredList = mutableListOf<Teacher>()
    private lateinit var searchEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teacher_list)
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        setupRecyclerView()
        setupSearch()
        loadTeachers()
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.teacherRecyclerView)
        // Row taps come back to this activity through the lambda, which opens the detail dialog.
        adapter = TeacherAdapter(filteredList) { teacher -> showTeacherDetailDialog(teacher) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showTeacherDetailDialog(teacher: Teacher) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_teacher_detail)
        // The transparent background lets the layout draw its own shape in place of the default
        // dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        // The dialog is 90% of the screen width, so a 720 px screen gives 648 px. Its height wraps
        // the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        // With no URL, the image view keeps the layout's own picture. A failed load shows the
        // placeholder instead.
        if (teacher.imageUrl.isNotEmpty()) {
            dialog.findViewById<ImageView>(R.id.dialogTeacherImage).load(teacher.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_teacher_placeholder)
                error(R.drawable.ic_teacher_placeholder)
                transformations(CircleCropTransformation())
            }
        }

        dialog.findViewById<TextView>(R.id.dialogTeacherName).text = teacher.name
        dialog.findViewById<TextView>(R.id.dialogTeacherSubject).text = teacher.subject
        dialog.findViewById<TextView>(R.id.dialogDesignation).text = teacher.designation
        // Name, subject, designation and institute are always shown, even when they are empty.
        dialog.findViewById<TextView>(R.id.dialogInstitution).text = teacher.institute

        // Rows whose value is empty are hidden.
        showSection(dialog, R.id.addressSection, R.id.dialogAddress, teacher.address)
        showSection(dialog, R.id.phoneSection, R.id.dialogPhone, teacher.phone)
        showSection(dialog, R.id.experienceSection, R.id.dialogExperience, teacher.experience)
        showSection(dialog, R.id.educationSection, R.id.dialogEducation, teacher.education)
        showSection(dialog, R.id.timeSection, R.id.dialogTime, teacher.availableTime)
        showSection(dialog, R.id.feeSection, R.id.dialogFee, teacher.fee)

        dialog.findViewById<LinearLayout>(R.id.dialogBtnCall).setOnClickListener {
            if (teacher.phone.isNotEmpty()) {
                // ACTION_DIAL only fills in the dialer and does not place the call, so no call
                // permission is involved.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${teacher.phone}")))
            } else {
                Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnMap).setOnClickListener {
            // A stored location link takes priority over any search by address or institute.
            val uri = if (teacher.locationUrl.isNotEmpty()) Uri.parse(teacher.locationUrl)
            // Without an address the map searches for the institute, as the list rows do.
            else Uri.parse("geo:0,0?q=${Uri.encode(teacher.address.ifEmpty { teacher.institute })}")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        dialog.show()
    }

    private fun showSection(dialog: Dialog, sectionId: Int, textId: Int, value: String) {
        // Each optional row is a section plus the text view inside it. An empty value, such as an
        // empty fee, sets the whole section to GONE so it takes up no space.
        dialog.findViewById<TextView>(textId).text = value
        dialog.findViewById<LinearLayout>(sectionId).visibility = if (value.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun setupSearch() {
        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke refilters the whole teacherList, so removing characters brings
                // hidden teachers back.
                filterTeachers(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun filterTeachers(query: String) {
        filteredList.clear()
        for (teacher in teacherList) {
            // An empty query matches every teacher. Otherwise the name or the address must contain
            // the query, ignoring case; subject and institute are not searched.
            if (query.isEmpty() || teacher.name.contains(query, ignoreCase = true) ||
                teacher.address.contains(query, ignoreCase = true)) {
                filteredList.add(teacher)
            }
        }
        // The adapter reads filteredList directly, so this full-change notice is what redraws it.
        adapter.notifyDataSetChanged()
    }

    private fun loadTeachers() {
        val ref = FirebaseDatabase.getInstance().getReference("teachers")
        dataRef = ref
        eventListener = ref
            .addValueEventListener(object : ValueEventListener {
                // Each call carries the whole "teachers" node, so the list is rebuilt rather than
                // merged.
                override fun onDataChange(snapshot: DataSnapshot) {
                    teacherList.clear()
                    for (child in snapshot.children) {
                        // Children that do not map to a Teacher come back as null and are skipped.
                        child.getValue(Teacher::class.java)?.let { teacherList.add(it) }
                    }
                    // The search text still in the box applies to the new data too.
                    filterTeachers(searchEditText.text.toString())
                }

                override fun onCancelled(error: DatabaseError) {
                    // Only a toast is shown; the lists keep the last data they had.
                    Toast.makeText(this@TeacherListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener stops updates from arriving for a destroyed activity and drops the
        // listener's hold on it.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
