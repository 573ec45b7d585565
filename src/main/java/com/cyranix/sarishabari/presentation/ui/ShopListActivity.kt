/*
 * Lists shops from the realtime database "shops" node, with live search, favorites and a detail
 * dialog for each shop. loadShops keeps a value listener that refills shopList on every change and
 * then reapplies the current search text. filterShops copies the matching shops into filteredList,
 * which is the same list object the ShopAdapter was built with, and then notifies the adapter. The
 * favorite callback writes through FavoriteStorage and hands the adapter a fresh id set. onCreate
 * must build the adapter and the search box before loadShops, because the listener callback uses
 * both, and onDestroy detaches the listener.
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
import com.cyranix.sarishabari.data.local.FavoriteStorage
import com.cyranix.sarishabari.data.local.entity.Favorite
import com.cyranix.sarishabari.domain.model.Shop
import com.cyranix.sarishabari.presentation.ui.adapter.ShopAdapter

class ShopListActivity : AppCompatActivity() {

    /**
     * Kept together with eventListener so that onDestroy can remove that same listener from that
     * same reference. Both stay null until loadShops runs.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ShopAdapter
    /**
     * Holds every shop from the last snapshot in database order. It is never shown directly; only
     * copies filtered into filteredList reach the screen.
     */
    private val shopList = mutableListOf<Shop>()
    // The adapter shows this list, so it is cleared and refilled in place.
    private val filteredList = mutableListOf<Shop>()
    private lateinit var searchEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_list)
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        setupRecyclerView()
        setupSearch()
        loadShops()
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.shopRecyclerView)
        // The adapter starts with the ids stored at creation time. After that, the favorite
        // callback is the only place here that refreshes them.
        adapter = ShopAdapter(filteredList, FavoriteStorage.ids(this), { shop, favorite ->
            // favorite is the state asked for: true stores the shop, false removes it.
            if (favorite) {
                FavoriteStorage.add(this, Favorite(shop.id, shop.name, getString(R.string.cat_shop),
                    shop.address, shop.phone, shop.imageUrl))
            } else {
                FavoriteStorage.remove(this, shop.id)
            }
            // Reading the ids back from storage after the add or remove keeps the adapter's
            // favorite marks in step with the storage's contents.
            adapter.updateFavorites(FavoriteStorage.ids(this))
        }) { shop -> showShopDetailDialog(shop) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showShopDetailDialog(shop: Shop) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_shop_detail)
        // A transparent background lets the layout draw its own shape in place of the default
        // dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        // The dialog is 90% of the screen width, so a 1080 px screen gives 972 px. Its height
        // wraps the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        // With no image URL, the image view keeps the picture the layout gives it.
        if (shop.imageUrl.isNotEmpty()) {
            dialog.findViewById<ImageView>(R.id.dialogShopImage).load(shop.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_shop)
                error(R.drawable.ic_tool_shop)
                transformations(CircleCropTransformation())
            }
        }

        dialog.findViewById<TextView>(R.id.dialogShopName).text = shop.name
        dialog.findViewById<TextView>(R.id.dialogShopType).text = shop.type
        dialog.findViewById<TextView>(R.id.dialogAddress).text = shop.address

        val phoneSection = dialog.findViewById<LinearLayout>(R.id.phoneSection)
        if (shop.phone.isNotEmpty()) {
            dialog.findViewById<TextView>(R.id.dialogPhone).text = shop.phone
            phoneSection.visibility = View.VISIBLE
        } else {
            phoneSection.visibility = View.GONE
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnCall).setOnClickListener {
            if (shop.phone.isNotEmpty()) {
                // ACTION_DIAL only opens the dialer with the number filled in. The user still
                // places the call, so no call permission is involved.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${shop.phone}")))
            } else {
                Toast.makeText(this, "ফোন নম্বর নেই", Toast.LENGTH_SHORT).show()
            }
        }

        dialog.findViewById<LinearLayout>(R.id.dialogBtnMap).setOnClickListener {
            // A stored location link wins. Otherwise the address is URL-encoded into a geo: query,
            // so its spaces and commas survive and a map app can search for it.
            val uri = if (shop.locationUrl.isNotEmpty()) Uri.parse(shop.locationUrl)
            else Uri.parse("geo:0,0?q=${Uri.encode(shop.address)}")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        dialog.show()
    }

    private fun setupSearch() {
        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every keystroke refilters the whole shopList, so deleting characters widens the
            // results again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterShops(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun filterShops(query: String) {
        filteredList.clear()
        for (shop in shopList) {
            // An empty query matches every shop. Otherwise, a case-insensitive match inside the
            // name or the address is enough; for example, "bazar" matches a name containing
            // "Bazar".
            if (query.isEmpty() || shop.name.contains(query, ignoreCase = true) ||
                shop.address.contains(query, ignoreCase = true)) {
                filteredList.add(shop)
            }
        }
        // The adapter reads filteredList directly, so a full-change notice is enough to redraw it
        // after the list is refilled.
        adapter.notifyDataSetChanged()
    }

    private fun loadShops() {
        val ref = FirebaseDatabase.getInstance().getReference("shops")
        dataRef = ref
        // addValueEventListener returns the listener it was given, and that listener is stored so
        // it can be removed later.
        eventListener = ref
            .addValueEventListener(object : ValueEventListener {
                // Each change delivers the whole "shops" node, so the list is rebuilt from scratch
                // rather than merged.
                override fun onDataChange(snapshot: DataSnapshot) {
                    shopList.clear()
                    for (child in snapshot.children) {
                        // Children that cannot map to a Shop come back as null and are skipped.
                        child.getValue(Shop::class.java)?.let { shopList.add(it) }
                    }
                    // The search text still in the box applies to the new data too.
                    filterShops(searchEditText.text.toString())
                }

                override fun onCancelled(error: DatabaseError) {
                    // Only a toast is shown; both lists keep whatever the last successful snapshot
                    // gave them.
                    Toast.makeText(this@ShopListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener stops updates from reaching a destroyed activity and drops the
        // listener's hold on it.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
