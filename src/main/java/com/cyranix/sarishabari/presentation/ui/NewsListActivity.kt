/*
 * Shows a live list of news items from the "news" node of Firebase Realtime Database, with
 * bottom-tab navigation to the other main screens. onCreate builds the adapter over the shared
 * newsList, wires the tabs, and then starts the fetch. Each database callback empties and refills
 * that same list, then tells the adapter to redraw. Tapping an item opens NewsDetailActivity with
 * the item's fields passed as extras. The listener and its reference are kept so that onDestroy
 * can detach them.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyranix.sarishabari.MainActivity
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.NewsItem
import com.cyranix.sarishabari.presentation.ui.adapter.NewsAdapter

class NewsListActivity : AppCompatActivity() {

    /**
     * Paired with eventListener so onDestroy removes the listener from the same reference; both
     * stay null until fetchNewsFromFirebase runs.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var adapter: NewsAdapter
    /**
     * The adapter is given this exact list instance, so updates must change it in place; a new
     * list would never reach the adapter.
     */
    private val newsList = mutableListOf<NewsItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_list)

        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true) // Back button show korbe

        recyclerView = findViewById(R.id.newsRecyclerView)
        progressBar = findViewById(R.id.progressBar)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The detail screen can only find these values under these exact key strings, so renaming
        // a key here breaks that screen.
        adapter = NewsAdapter(newsList) { clickedNews ->
            // News e click korle Detail Page e jabe
            val intent = Intent(this, NewsDetailActivity::class.java).apply {
                putExtra("EXTRA_TITLE", clickedNews.title)
                putExtra("EXTRA_DESCRIPTION", clickedNews.description)
                putExtra("EXTRA_SOURCE", clickedNews.source)
                putExtra("EXTRA_DATE", clickedNews.date)
                putExtra("EXTRA_IMAGE_URL", clickedNews.imageUrl)
            }
            startActivity(intent)
        }
        recyclerView.adapter = adapter

        setupBottomNavigation()
        // Runs last because its callbacks use adapter and progressBar, which are lateinit and must
        // already be assigned.
        fetchNewsFromFirebase()
    }

    // --- Navigation Logic ---
    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Set before the listener is attached, so highlighting the News tab does not trigger a
        // navigation.
        bottomNav.selectedItemId = R.id.nav_news // Highlight News Tab

        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    val intent = Intent(this, MainActivity::class.java)
                    // If MainActivity is already in the task, CLEAR_TOP drops the activities above
                    // it and SINGLE_TOP reuses it rather than making a new copy; finish() then
                    // removes this screen so switching tabs does not pile up activities.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                    true
                }
                R.id.nav_services -> {
                    val intent = Intent(this, UnionActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                    true
                }
                // Returning true keeps the tab selected without relaunching this screen.
                R.id.nav_news -> true // Already here
                R.id.nav_menu -> {
                    // Navigate to MenuActivity
                    val intent = Intent(this, MenuActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                    true
                }
                else -> false
            }
        }
    }

    private fun fetchNewsFromFirebase() {
        // The spinner stays visible until the first callback either delivers data or fails.
        progressBar.visibility = View.VISIBLE

        // 1. Get Database Reference
        val database = FirebaseDatabase.getInstance()
        val newsRef = database.getReference("news")

        // 2. Add Listener
        dataRef = newsRef
        // The listener fires once with the current data and again after every change under "news",
        // until it is removed.
        eventListener = newsRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Clearing first makes each callback replace the list; without it every update
                // would append duplicates.
                newsList.clear() // পুরনো ডাটা মুছে ফেলা হলো

                // If the node is missing, the list stays empty and the screen shows no items.
                if (snapshot.exists()) {
                    for (newsSnapshot in snapshot.children) {
                        // ডাটা নিয়ে NewsItem অবজেক্ট তৈরি করা
                        val news = newsSnapshot.getValue(NewsItem::class.java)
                        // A null result is skipped, so the list holds only mapped items.
                        if (news != null) {
                            newsList.add(news)
                        }
                    }
                }

                // The whole list was rebuilt, so a full redraw is used instead of per-item
                // notifications.
                adapter.notifyDataSetChanged()
                progressBar.visibility = View.GONE
            }

            override fun onCancelled(error: DatabaseError) {
                // On failure the spinner is hidden as well, and the list keeps whatever it last
                // showed.
                progressBar.visibility = View.GONE
                Toast.makeText(this@NewsListActivity, "খবর লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ব্যাক বাটন চাপলে ফিরে যাবে
    override fun onSupportNavigateUp(): Boolean {
        // Makes the toolbar up arrow act like the system back action.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops Firebase from calling into this destroyed screen; nothing happens if no listener
        // was ever added.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
