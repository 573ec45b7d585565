/*
 * Shows a searchable list of plumber records read from the "plumbers" node of Firebase Realtime
 * Database, and opens a detail dialog for the row that was tapped. onCreate sets up the toolbar,
 * the list, the search box and then the database listener, in that order. Each database update
 * rebuilds plumberList. Both that path and each keystroke go through filterPlumbers, which refills
 * filteredList from plumberList and tells the adapter to redraw. The dialog's buttons hand off to
 * the dialer or a map app, and the listener stays attached until onDestroy removes it.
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
import com.cyranix.sarishabari.domain.model.Plumber
import com.cyranix.sarishabari.presentation.ui.adapter.PlumberAdapter

class PlumberListActivity : AppCompatActivity() {

    /**
     * Kept together with eventListener so onDestroy can detach that same listener from this same
     * reference; both stay null until loadPlumberData runs.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PlumberAdapter
    private lateinit var searchEditText: EditText
    /**
     * Holds every plumber from the latest snapshot. filteredList is the subset on screen; it is
     * only cleared and refilled, never reassigned, because it is the list handed to the adapter.
     */
    private val plumberList = mutableListOf<Plumber>()
    private val filteredList = mutableListOf<Plumber>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plumber_list)

        window.statusBarColor = getColor(R.color.primary_green)
        // True asks for dark status bar icons over the status bar colour set just above.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setupToolbar()
        // Must run before setupSearch and loadPlumberData, because both reach filterPlumbers,
        // which uses the lateinit adapter and would throw if it were not yet set.
        setupRecyclerView()
        setupSearch()
        // Runs last because its callback reads searchEditText, which setupSearch assigns.
        loadPlumberData()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.plumberRecyclerView)
        
        // ক্লিক হ্যান্ডলার - ডায়ালগ ওপেন করবে
        adapter = PlumberAdapter(filteredList) { plumber ->
            showPlumberDetailDialog(plumber)
        }
        
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showPlumberDetailDialog(plumber: Plumber) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_plumber_detail)
        // Clearing the default window background lets the layout's own background show at the
        // edges.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Width is 90% of the screen (for example, 1080 px wide gives 972 px), and height follows
        // the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.90).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        val plumberImage = dialog.findViewById<ImageView>(R.id.dialogPlumberImage)
        // With an empty URL no request is made and the view keeps whatever the layout gives it; a
        // failed load falls back to the plumber icon.
        if (plumber.imageUrl.isNotEmpty()) {
            plumberImage.load(plumber.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_plumber)
                error(R.drawable.ic_tool_plumber)
                transformations(CircleCropTransformation())
            }
        }

        dialog.findViewById<TextView>(R.id.dialogPlumberName).text = plumber.name
        dialog.findViewById<TextView>(R.id.dialogPlumberType).text = plumber.type
        dialog.findViewById<TextView>(R.id.dialogAddress).text = plumber.address

        val phoneSection = dialog.findViewById<LinearLayout>(R.id.phoneSection)
        val phoneText = dialog.findViewById<TextView>(R.id.dialogPhone)
        // The phone row is hidden when there is no number, but the call button below stays and
        // answers with a toast instead.
        if (plumber.phone.isNotEmpty()) {
            phoneText.text = plumber.phone
            phoneSection.visibility = View.VISIBLE
        } else {
            phoneSection.visibility = View.GONE
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnCall).setOnClickListener {
            if (plumber.phone.isNotEmpty()) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                val intent = Intent(Intent.ACTION_DIAL, "tel:${plumber.phone}".toUri())
                startActivity(intent)
            } else {
                Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnMap).setOnClickListener {
            // A stored location link wins. Otherwise the address becomes a geo query: for example,
            // "Main Road" is encoded into geo:0,0?q=Main%20Road, which lets a map app search for
            // it.
            if (plumber.locationUrl.isNotEmpty()) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(plumber.locationUrl)))
            } else {
                val gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(plumber.address))
                startActivity(Intent(Intent.ACTION_VIEW, gmmIntentUri))
            }
        }

        dialog.show()
    }

    private fun setupSearch() {
        searchEditText = findViewById(R.id.searchEditText)
        
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Fires on every edit, so the whole list is filtered again on each keystroke.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterPlumbers(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * A plumber matches when name, type or address contains the query, ignoring case; for example,
     * "pipe" matches a type of "Pipe Fitting". An empty query shows every plumber.
     */
    private fun filterPlumbers(query: String) {
        filteredList.clear()
        
        if (query.isEmpty()) {
            filteredList.addAll(plumberList)
        } else {
            for (plumber in plumberList) {
                if (plumber.name.contains(query, ignoreCase = true) ||
                    plumber.type.contains(query, ignoreCase = true) ||
                    plumber.address.contains(query, ignoreCase = true)) {
                    filteredList.add(plumber)
                }
            }
        }
        
        // The whole list is redrawn because filteredList may have changed in any position.
        adapter.notifyDataSetChanged()
    }

    private fun loadPlumberData() {
        val database = FirebaseDatabase.getInstance()
        val plumberRef = database.getReference("plumbers")

        dataRef = plumberRef
        eventListener = plumberRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                plumberList.clear()
                
                // Each child of the node is mapped to a Plumber, and children that give null are
                // skipped.
                for (plumberSnapshot in snapshot.children) {
                    val plumber = plumberSnapshot.getValue(Plumber::class.java)
                    plumber?.let { plumberList.add(it) }
                }
                
                // The search text still in the box applies to the new data too.
                filterPlumbers(searchEditText.text.toString())
            }

            override fun onCancelled(error: DatabaseError) {
                // On failure only a toast is shown, and the lists keep whatever they held before.
                Toast.makeText(this@PlumberListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listener so database updates stop reaching this finished activity and its
        // views.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
