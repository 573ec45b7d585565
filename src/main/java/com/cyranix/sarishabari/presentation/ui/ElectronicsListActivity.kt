/*
 * Shows a searchable list of electronics records read from the "electronics" node of Firebase
 * Realtime Database, and opens a detail dialog with call and map buttons when a row is tapped. The
 * database listener refills electronicsList from each snapshot and then passes it through
 * filterElectronics into filteredList. The adapter holds filteredList by reference, so that list
 * is changed in place and the adapter is told through notifyDataSetChanged. Typing in the search
 * box and new data both end in filterElectronics, so the visible rows follow the current query.
 * The listener stays attached until onDestroy removes it.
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

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Electronics
import com.cyranix.sarishabari.presentation.ui.adapter.ElectronicsAdapter

class ElectronicsListActivity : AppCompatActivity() {
    /**
     * Kept together with eventListener so that onDestroy can detach the same listener from the
     * same reference.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ElectronicsAdapter
    private lateinit var searchEditText: EditText
    /**
     * The full set from the latest snapshot; the adapter never reads it directly.
     */
    private val electronicsList = mutableListOf<Electronics>()
    /**
     * The adapter was built with this exact list object, so it must be cleared and refilled, never
     * reassigned, or the adapter would keep showing the old list.
     */
    private val filteredList = mutableListOf<Electronics>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_electronics_list)
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        
        // setupRecyclerView and setupSearch must run before loadElectronicsData, because the
        // listener's callback calls filterElectronics, which uses the lateinit adapter and
        // searchEditText.
        setupToolbar()
        setupRecyclerView()
        setupSearch()
        loadElectronicsData()
    }
    
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
    }
    
    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.electronicsRecyclerView)
        // A tapped row passes its Electronics item to the detail dialog.
        adapter = ElectronicsAdapter(filteredList) { item ->
            showElectronicsDetailDialog(item)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }
    
    private fun showElectronicsDetailDialog(item: Electronics) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_electronics_detail)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog takes 90% of the screen width, e.g. 1080 px gives 972 px, and its height
        // follows its content.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        
        // Load image
        val itemImage = dialog.findViewById<ImageView>(R.id.dialogElectronicsImage)
        // With an empty URL no request is made, and the ImageView keeps what the layout gives it.
        if (item.imageUrl.isNotEmpty()) {
            val imageLoader = coil.Coil.imageLoader(itemImage.context)
            val request = coil.request.ImageRequest.Builder(itemImage.context)
                .data(item.imageUrl)
                .target(itemImage)
                .crossfade(true)
                .placeholder(R.drawable.ic_tool_electronics)
                .error(R.drawable.ic_tool_electronics)
                .build()
            // Loading runs asynchronously; the same drawable serves as placeholder while loading
            // and as the image on failure.
            imageLoader.enqueue(request)
        }
        
        // Set data
        dialog.findViewById<TextView>(R.id.dialogElectronicsName).text = item.name
        dialog.findViewById<TextView>(R.id.dialogElectronicsType).text = item.type
        dialog.findViewById<TextView>(R.id.dialogAddress).text = item.address
        
        // Phone
        val phoneSection = dialog.findViewById<LinearLayout>(R.id.phoneSection)
        val phoneText = dialog.findViewById<TextView>(R.id.dialogPhone)
        // An empty number hides the whole phone row rather than showing a blank field.
        if (item.phone.isNotEmpty()) {
            phoneText.text = item.phone
            phoneSection.visibility = View.VISIBLE
        } else {
            phoneSection.visibility = View.GONE
        }
        
        // Buttons
        dialog.findViewById<LinearLayout>(R.id.dialogBtnCall).setOnClickListener {
            // The call button is not hidden with the phone row, so it checks for a number again.
            if (item.phone.isNotEmpty()) {
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${item.phone}")
                startActivity(intent)
            } else {
                Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }
        
        dialog.findViewById<LinearLayout>(R.id.dialogBtnMap).setOnClickListener {
            // A stored location URL is opened as given. Otherwise the address becomes a geo query,
            // e.g. "Main Road" turns into geo:0,0?q=Main%20Road.
            if (item.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.locationUrl))
                startActivity(intent)
            } else {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("geo:0,0?q=${Uri.encode(item.address)}")
                startActivity(intent)
            }
        }
        
        dialog.show()
    }
    
    private fun setupSearch() {
        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke, so the list narrows as the user types.
                filterElectronics(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }
    
    /**
     * Matching is a case-insensitive substring test on name, type or address, and rows keep their
     * database order. For example, the query "tv" matches an item whose type is "TV". An empty
     * query shows every item.
     */
    private fun filterElectronics(query: String) {
        filteredList.clear()
        if (query.isEmpty()) {
            filteredList.addAll(electronicsList)
        } else {
            for (electronics in electronicsList) {
                if (electronics.name.contains(query, ignoreCase = true) ||
                    electronics.type.contains(query, ignoreCase = true) ||
                    electronics.address.contains(query, ignoreCase = true)) {
                    filteredList.add(electronics)
                }
            }
        }
        adapter.notifyDataSetChanged()
    }
    
    private fun loadElectronicsData() {
        val database = FirebaseDatabase.getInstance()
        val ref = database.getReference("electronics")
        
        dataRef = ref
        eventListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Clearing first makes each snapshot replace the previous data rather than add to
                // it.
                electronicsList.clear()
                for (snap in snapshot.children) {
                    val item = snap.getValue(Electronics::class.java)
                    // Children that give null are skipped.
                    item?.let { electronicsList.add(it) }
                }
                // The search text still in the box applies to the new data too.
                filterElectronics(searchEditText.text.toString())
            }
            // On failure only a message is shown; both lists keep whatever they last held.
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@ElectronicsListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching stops further callbacks from touching this activity's views after it is
        // destroyed.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
