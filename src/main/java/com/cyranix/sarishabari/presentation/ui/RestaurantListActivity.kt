/*
 * Shows a searchable list of restaurants read from the "restaurants" node of Firebase Realtime
 * Database and opens a detail dialog for a tapped entry. restaurantList holds every entry from the
 * latest snapshot, while filteredList holds the matches for the search box and is the list given
 * to RestaurantAdapter. Both a new snapshot and each edit of the search text go through
 * filterRestaurants, which refills filteredList and notifies the adapter. The value listener stays
 * registered until onDestroy removes it.
 */
package com.cyranix.sarishabari.presentation.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import com.cyranix.sarishabari.domain.model.Restaurant
import com.cyranix.sarishabari.presentation.ui.adapter.RestaurantAdapter

class RestaurantListActivity : AppCompatActivity() {

    /**
     * Kept so onDestroy can detach the listener from the same reference it was added to.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var adapter: RestaurantAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchEditText: EditText
    /**
     * Unfiltered entries from the most recent snapshot; rebuilt in full on every data change.
     */
    private val restaurantList = mutableListOf<Restaurant>()
    private val filteredList = mutableListOf<Restaurant>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restaurant_list)

        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setupToolbar()
        // Order matters: the adapter must exist before filterRestaurants notifies it, and
        // searchEditText must be set before onDataChange reads its text.
        setupRecyclerView()
        setupSearch()
        loadRestaurants()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.restaurantRecyclerView)
        // The adapter is given filteredList; the screen is updated by refilling that same list and
        // calling notifyDataSetChanged, never by passing a new list.
        adapter = RestaurantAdapter(filteredList) { restaurant ->
            showRestaurantDetailDialog(restaurant)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showRestaurantDetailDialog(restaurant: Restaurant) {
        val dialog = Dialog(this)
        // Window features must be requested before setContentView, so dropping the title has to
        // come first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_restaurant_detail)
        // A transparent window background lets only the layout's own drawing show around the
        // content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        
        // Set dialog width
        val displayMetrics = resources.displayMetrics
        // On a 1080 px wide screen the dialog gets 972 px; its height wraps the content.
        val width = (displayMetrics.widthPixels * 0.9).toInt()
        dialog.window?.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT)

        val dialogRestaurantImage = dialog.findViewById<ImageView>(R.id.dialogRestaurantImage)
        val restaurantImageUrl = restaurant.imageUrl
        // An empty URL skips loading and leaves the ImageView as the layout sets it; a failed load
        // shows the menu icon instead.
        if (restaurantImageUrl.isNotEmpty()) {
            val imageLoader = Coil.imageLoader(dialogRestaurantImage.context)
            val request = ImageRequest.Builder(dialogRestaurantImage.context)
                .data(restaurantImageUrl)
                .target(dialogRestaurantImage)
                .crossfade(true)
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .error(android.R.drawable.ic_menu_myplaces)
                .transformations(CircleCropTransformation())
                .build()
            imageLoader.enqueue(request)
        }

        val dialogRestaurantName = dialog.findViewById<TextView>(R.id.dialogRestaurantName)
        dialogRestaurantName.text = restaurant.name

        val dialogRestaurantType = dialog.findViewById<TextView>(R.id.dialogRestaurantType)
        dialogRestaurantType.text = restaurant.type

        val dialogAddress = dialog.findViewById<TextView>(R.id.dialogAddress)
        dialogAddress.text = restaurant.address

        val phoneSection = dialog.findViewById<LinearLayout>(R.id.phoneSection)
        val dialogPhone = dialog.findViewById<TextView>(R.id.dialogPhone)
        // Without a number the whole phone row is hidden, but the call button stays and answers
        // with a toast.
        if (restaurant.phone.isNotEmpty()) {
            dialogPhone.text = restaurant.phone
            phoneSection.visibility = LinearLayout.VISIBLE
        } else {
            phoneSection.visibility = LinearLayout.GONE
        }

        val btnCall = dialog.findViewById<LinearLayout>(R.id.dialogBtnCall)
        btnCall.setOnClickListener {
            if (restaurant.phone.isNotEmpty()) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse("tel:${restaurant.phone}")
                }
                startActivity(intent)
            } else {
                Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        val btnMap = dialog.findViewById<LinearLayout>(R.id.dialogBtnMap)
        btnMap.setOnClickListener {
            // A stored map link is opened as it is; otherwise a geo query searches the encoded
            // address, so "Main Road" becomes geo:0,0?q=Main%20Road.
            if (restaurant.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(restaurant.locationUrl))
                startActivity(intent)
            } else {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("geo:0,0?q=${Uri.encode(restaurant.address)}")
                }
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
                // Runs on every change, with s already holding the new text.
                filterRestaurants(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun filterRestaurants(query: String) {
        filteredList.clear()
        // An empty box shows every restaurant; otherwise a case-insensitive substring match on
        // name or address keeps an entry, so "ROAD" matches an address containing "Main road".
        if (query.isEmpty()) {
            filteredList.addAll(restaurantList)
        } else {
            for (restaurant in restaurantList) {
                if (restaurant.name.contains(query, ignoreCase = true) ||
                    restaurant.address.contains(query, ignoreCase = true)) {
                    filteredList.add(restaurant)
                }
            }
        }
        // A full refresh is used because the list may shrink, grow or change order in any way.
        adapter.notifyDataSetChanged()
    }

    private fun loadRestaurants() {
        val database = FirebaseDatabase.getInstance()
        val restaurantsRef = database.getReference("restaurants")

        dataRef = restaurantsRef
        // The returned listener is stored for removal in onDestroy; it fires once with the current
        // data and again on every change under the node.
        eventListener = restaurantsRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                restaurantList.clear()
                // Each child is mapped to Restaurant, and any child that maps to null is skipped.
                for (restaurantSnapshot in snapshot.children) {
                    val restaurant = restaurantSnapshot.getValue(Restaurant::class.java)
                    if (restaurant != null) {
                        restaurantList.add(restaurant)
                    }
                }
                // The search text still in the box applies to the new data too.
                filterRestaurants(searchEditText.text.toString())
            }

            // On failure both lists keep their previous contents and only a toast is shown.
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@RestaurantListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Does nothing when no listener was registered.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
