/*
 * Shows the saved favourites from FavoriteStorage and lets the user remove each one. Every removal
 * rewrites storage and then reloads the full list, showing an empty view when nothing is left.
 */
package com.cyranix.sarishabari.presentation.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.data.local.FavoriteStorage
import com.cyranix.sarishabari.presentation.ui.adapter.FavoritesAdapter

class FavoritesActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyState: View
    private lateinit var adapter: FavoritesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        emptyState = findViewById(R.id.emptyState)
        recyclerView = findViewById(R.id.favoritesRecyclerView)
        // Starts empty. The remove callback deletes by id in storage, then rereads storage instead
        // of editing the adapter's list.
        adapter = FavoritesAdapter(emptyList()) { favorite ->
            FavoriteStorage.remove(this, favorite.id)
            loadFavorites()
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        loadFavorites()
    }

    private fun loadFavorites() {
        // Each load reads and parses the whole stored JSON again.
        val favorites = FavoriteStorage.getAll(this)
        adapter.updateList(favorites)
        // Exactly one of emptyState and the list is visible: an empty list shows emptyState, and
        // any entry shows the list.
        emptyState.visibility = if (favorites.isEmpty()) View.VISIBLE else View.GONE
        recyclerView.visibility = if (favorites.isEmpty()) View.GONE else View.VISIBLE
    }
}
