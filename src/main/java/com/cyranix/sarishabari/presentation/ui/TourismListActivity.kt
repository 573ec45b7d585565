/*
 * Shows a searchable list of tourism entries read from the Firebase Realtime Database path
 * "tourism", and opens a detail dialog for the tapped item. onCreate sets up the toolbar, the
 * list, the search box and the database listener, in that order. Each database update refills
 * tourismList. Both that callback and every keystroke go through filterTourism, which rebuilds
 * filteredList, the list handed to the adapter, and redraws the view. onDestroy detaches the
 * listener.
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
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Tourism
import com.cyranix.sarishabari.presentation.ui.adapter.TourismAdapter

@Suppress("DEPRECATION")
class TourismListActivity : AppCompatActivity() {

    /**
     * Kept together with eventListener so that onDestroy can detach the same listener from the
     * same reference it was added to.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: TourismAdapter
    private lateinit var searchEditText: EditText
    /**
     * Holds every entry from the last database update. It is never shown directly; only
     * filterTourism copies from it.
     */
    private val tourismList = mutableListOf<Tourism>()
    /**
     * This is the list given to the adapter. It is cleared and refilled in place and never
     * reassigned.
     */
    private val filteredList = mutableListOf<Tourism>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tourism_list)

        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        // Order matters: filterTourism touches the lateinit adapter and searchEditText. Both
        // setups must finish before loadTourismData can lead to a filter call, or an
        // UninitializedPropertyAccessException is thrown.
        setupToolbar()
        setupRecyclerView()
        setupSearch()
        loadTourismData()
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.tourismRecyclerView)
        // A tap on a row hands that row's Tourism to the detail dialog.
        adapter = TourismAdapter(filteredList) { tourism ->
            showTourismDetailDialog(tourism)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showTourismDetailDialog(tourism: Tourism) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_tourism_detail)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The dialog takes 95% of the screen width. For example, 1080 px wide gives (1080 *
        // 0.95).toInt() = 1026 px. The height follows the content.
        val desiredWidth = (resources.displayMetrics.widthPixels * 0.95).toInt()
        dialog.window?.setLayout(desiredWidth, WindowManager.LayoutParams.WRAP_CONTENT)

        val imageView = dialog.findViewById<ImageView>(R.id.dialogTourismImage)
        // With an empty imageUrl nothing is loaded and the image view keeps whatever the layout
        // gives it. Otherwise the drawable is shown while loading and again if the load fails.
        if (tourism.imageUrl.isNotEmpty()) {
            imageView.load(tourism.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_tourism)
                error(R.drawable.ic_tool_tourism)
            }
        }

        dialog.findViewById<TextView>(R.id.dialogTourismName).text = tourism.name
        dialog.findViewById<TextView>(R.id.dialogDescription).text = tourism.description
        dialog.findViewById<TextView>(R.id.dialogAddress).text = tourism.address

        // Prefers the entry's own locationUrl. Without one it falls back to a geo: search on the
        // address.
        dialog.findViewById<View>(R.id.dialogBtnMap).setOnClickListener {
            if (tourism.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(tourism.locationUrl))
                startActivity(intent)
            } else {
                // Uri.encode escapes spaces and other reserved characters, so "Main Road" becomes
                // "Main%20Road" in the query.
                val gmmIntentUri =
                    Uri.parse("geo:0,0?q=" + Uri.encode(tourism.address))
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                startActivity(mapIntent)
            }
        }

        dialog.show()
    }

    private fun setupSearch() {
        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Filters on every character change. A longer query is not narrowed from the previous
            // result; the full list is re-scanned each time.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterTourism(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Rebuilds filteredList from tourismList. Example: the query "lake" keeps an entry named "Lake
     * View", because each match ignores case and is checked against name, description and address.
     */
    private fun filterTourism(query: String) {
        filteredList.clear()
        // An empty query, including a cleared search box, shows every entry unfiltered.
        if (query.isEmpty()) {
            filteredList.addAll(tourismList)
        } else {
            for (tourism in tourismList) {
                if (tourism.name.contains(query, ignoreCase = true) ||
                    tourism.description.contains(query, ignoreCase = true) ||
                    tourism.address.contains(query, ignoreCase = true)) {
                    filteredList.add(tourism)
                }
            }
        }
        // The whole list is redrawn because the contents may have changed anywhere.
        adapter.notifyDataSetChanged()
    }

    private fun loadTourismData() {
        val database = FirebaseDatabase.getInstance()
        val ref = database.getReference("tourism")

        // This listener stays attached until onDestroy and fires on every change under
        // "tourism", rebuilding the whole list each time.
        dataRef = ref
        eventListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                tourismList.clear()
                // Each direct child of "tourism" is mapped to a Tourism. Children for which
                // getValue yields null are skipped, not added as blanks.
                for (tourismSnapshot in snapshot.children) {
                    val tourism = tourismSnapshot.getValue(Tourism::class.java)
                    tourism?.let { tourismList.add(it) }
                }
                // The search text still in the box applies to the new data too.
                filterTourism(searchEditText.text.toString())
            }

            // On failure the list keeps whatever it last showed, and only a short toast appears.
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@TourismListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Does nothing if loadTourismData never ran. Once detached, later database changes no
        // longer reach this destroyed activity's views.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
