/*
 * Shows a two-column grid of nine union and municipality tiles and, when one is tapped, opens
 * UnionDetailActivity with a lowercase key and the tile's title as extras. onCreate colours the
 * status bar and then wires the toolbar, the bottom navigation and the grid. Each setup method
 * looks up its own view, so setContentView must run before all three. Going to another top-level
 * screen starts that activity and finishes this one.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.cyranix.sarishabari.MainActivity
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.ToolItem
import com.cyranix.sarishabari.presentation.ui.adapter.ToolAdapter

class UnionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_union)
        // Status bar colour with light appearance
        window.statusBarColor = getColor(R.color.primary_green)
        // A light status bar appearance means dark icons are drawn over the green bar.
        window.decorView.let { decor ->
            WindowCompat.getInsetsController(window, decor).isAppearanceLightStatusBars = true
        }

        setupToolbar()
        setupBottomNavigation()
        setupRecyclerView()
    }

    private fun setupToolbar() {
        // The navigation icon returns to MainActivity rather than just finishing, so it lands on
        // the home screen whichever screen opened this one.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // Home-এ ফিরে যাওয়ার লজিক
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity in the task.
            // Anything above it is removed and the intent arrives through onNewIntent instead of
            // creating a second copy. NO_ANIMATION suppresses the transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            finish()
        }
    }

    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Marks the services tab as current. The listener is attached afterwards, so this preset
        // selection does not run the when block below.
        bottomNav.selectedItemId = R.id.nav_services

        // Returning true keeps the tapped item shown as selected, and false rejects it. Every tab
        // other than services opens its screen with the same flags as the toolbar, then finishes
        // this activity so it is not left on the back stack.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                    true
                }
                // Already on this screen, so nothing is launched.
                R.id.nav_services -> true
                R.id.nav_news -> {
                    val intent = Intent(this, NewsListActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                    true
                }
                R.id.nav_menu -> {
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

    private fun setupRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.unionRecyclerView)
        
        // Ids 1 to 9 are what the click handler below switches on. The last entry carries the
        // Municipality category instead of Union.
        val unions = listOf(
            ToolItem(1, getString(R.string.union_satpoa), R.drawable.ic_union_satpoa, "Union"),
            ToolItem(2, getString(R.string.union_pogoldigha), R.drawable.ic_union_pogoldigha, "Union"),
            ToolItem(3, getString(R.string.union_doyail), R.drawable.ic_union_doyail, "Union"),
            ToolItem(4, getString(R.string.union_aona), R.drawable.ic_union_aona, "Union"),
            ToolItem(5, getString(R.string.union_pingna), R.drawable.ic_union_pingna, "Union"),
            ToolItem(6, getString(R.string.union_bhatara), R.drawable.ic_union_bhatara, "Union"),
            ToolItem(7, getString(R.string.union_kamrabad), R.drawable.ic_union_kamrabad, "Union"),
            ToolItem(8, getString(R.string.union_mahadan), R.drawable.ic_union_mahadan, "Union"),
            ToolItem(9, getString(R.string.union_pourosova), R.drawable.ic_union_pourosova, "Municipality"),
        )

        // The click handler turns a tile's id into the key that UnionDetailActivity uses as the
        // database child and for its representatives lookup. For example, tapping id 4 gives
        // "aona", which is sent along with that tile's title. Ids outside 1 to 9 yield an empty
        // key.
        val adapter = ToolAdapter(unions) { union ->
            val unionId = when (union.id) {
                1 -> "satpoa"
                2 -> "pogoldigha"
                3 -> "doyail"
                4 -> "aona"
                5 -> "pingna"
                6 -> "bhatara"
                7 -> "kamrabad"
                8 -> "mahadan"
                9 -> "pourosova"
                else -> ""
            }

            // An empty key means the id had no mapping, so nothing is opened; UnionDetailActivity
            // would also finish at once on an empty id.
            if (unionId.isNotEmpty()) {
                val intent = Intent(this, UnionDetailActivity::class.java).apply {
                    putExtra("UNION_ID", unionId)
                    putExtra("UNION_NAME", union.title)
                }
                startActivity(intent)
            }
        }
        
        // Two columns: the nine tiles fill four full rows and leave one tile alone on the fifth.
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.adapter = adapter
    }
}
