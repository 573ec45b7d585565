/*
 * Builds the app's home screen: it applies the saved light or dark theme, colours the system bars,
 * and wires up a banner carousel, a grid of service shortcuts, bottom navigation, a side drawer
 * and a toolbar. Banner content comes from the Firebase "banners" node through a value listener.
 * That listener fills a list shared with the banner adapter, and onDestroy detaches it. Tapping a
 * grid tile, a drawer item or a bottom tab starts the matching activity. The back button first
 * closes the drawer, and otherwise needs two presses within two seconds to close the whole task.
 */
package com.cyranix.sarishabari

import android.content.Intent
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.WindowCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyranix.sarishabari.domain.model.BannerItem
import com.cyranix.sarishabari.domain.model.ToolItem
import com.cyranix.sarishabari.presentation.ui.BankListActivity
import com.cyranix.sarishabari.presentation.ui.BloodDonorListActivity
import com.cyranix.sarishabari.presentation.ui.BrowserActivity
import com.cyranix.sarishabari.presentation.ui.CultureListActivity
import com.cyranix.sarishabari.presentation.ui.DoctorListActivity
import com.cyranix.sarishabari.presentation.ui.ElectronicsListActivity
import com.cyranix.sarishabari.presentation.ui.EmergencyActivity
import com.cyranix.sarishabari.presentation.ui.FavoritesActivity
import com.cyranix.sarishabari.presentation.ui.FireServiceListActivity
import com.cyranix.sarishabari.presentation.ui.GameMenuActivity
import com.cyranix.sarishabari.presentation.ui.HistoryListActivity
import com.cyranix.sarishabari.presentation.ui.HospitalListActivity
import com.cyranix.sarishabari.presentation.ui.HotelListActivity
import com.cyranix.sarishabari.presentation.ui.LawyerListActivity
import com.cyranix.sarishabari.presentation.ui.MapActivity
import com.cyranix.sarishabari.presentation.ui.MechanicListActivity
import com.cyranix.sarishabari.presentation.ui.MenuActivity
import com.cyranix.sarishabari.presentation.ui.NewsListActivity
import com.cyranix.sarishabari.presentation.ui.PharmacyListActivity
import com.cyranix.sarishabari.presentation.ui.PlumberListActivity
import com.cyranix.sarishabari.presentation.ui.PoliceListActivity
import com.cyranix.sarishabari.presentation.ui.RestaurantListActivity
import com.cyranix.sarishabari.presentation.ui.SchoolListActivity
import com.cyranix.sarishabari.presentation.ui.ShopListActivity
import com.cyranix.sarishabari.presentation.ui.SubmitDetailsActivity
import com.cyranix.sarishabari.presentation.ui.TeacherListActivity
import com.cyranix.sarishabari.presentation.ui.TourismListActivity
import com.cyranix.sarishabari.presentation.ui.TransportListActivity
import com.cyranix.sarishabari.presentation.ui.UnionActivity
import com.cyranix.sarishabari.presentation.ui.adapter.BannerAdapter
import com.cyranix.sarishabari.presentation.ui.adapter.ToolAdapter

class MainActivity : AppCompatActivity() {

    /**
     * Both fields are set in setupBanner and kept only so that onDestroy can detach that same
     * listener from that same reference. They stay null until setupBanner runs.
     */
    private var bannersRef: DatabaseReference? = null
    private var bannersListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // ১. ডার্ক মোড চেক
        val prefs = getSharedPreferences("theme_prefs", MODE_PRIVATE)
        // The flag defaults to false, so a fresh install starts in light mode. The mode is applied
        // before setContentView so that the layout is inflated under the chosen day or night
        // resources.
        val isDarkMode = prefs.getBoolean("dark_mode", false)
        if (isDarkMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        setContentView(R.layout.activity_main)

        // ২. স্ট্যাটাস বার এবং নেভিগেশন বার কালার সেটআপ
        window.statusBarColor = getColor(R.color.primary_green)
        window.navigationBarColor = getColor(R.color.primary_green)
        
        // Setting both flags to false asks for light icons on the system bars, which keeps them
        // readable against the green bar colour set just above.
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false
        windowInsetsController.isAppearanceLightNavigationBars = false

        // ৩. সব ফাংশন চালু করা
        setupBanner()
        // Every setup call below looks views up with findViewById, so all of them must run after
        // setContentView.
        setupRecyclerView()
        setupBottomNavigation()
        setupToolbar()
        setupDrawer()
        enableOfflineSync()
        setupBackPress() // প্রিমিয়াম ব্যাক প্রেস ফাংশন
    }

    // --- প্রিমিয়াম ব্যাক বাটন সিস্টেম ---
    private var backPressedTime: Long = 0
    /**
     * Registers a callback that is always enabled and tied to this activity's lifecycle, so it
     * replaces the default back behaviour for as long as the activity lives.
     */
    private fun setupBackPress() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                } else {
                    // Example: a press at t=10000 stores 10000. A second press at t=11500 gives
                    // 12000 > 11500, so the task finishes. If the second press comes at t=12500
                    // instead, the toast shows again and the timer restarts from 12500.
                    if (backPressedTime + 2000 > System.currentTimeMillis()) {
                        finishAffinity() // অ্যাপ সম্পূর্ণ বন্ধ করবে
                    } else {
                        Toast.makeText(this@MainActivity, "বের হতে আবার চাপুন", Toast.LENGTH_SHORT).show()
                    }
                    // The timestamp is updated on every press that is not closing the drawer, so
                    // each press starts a new two-second window.
                    backPressedTime = System.currentTimeMillis()
                }
            }
        })
    }

    // --- অফলাইন সিঙ্ক ---
    private fun enableOfflineSync() {
        // keepSynced(true) keeps the local cache of each listed node up to date even when no
        // listener is attached to it, so list screens opened later can read cached data while
        // offline. It covers 25 nodes, including the "banners" node that setupBanner listens to.
        val database = FirebaseDatabase.getInstance()
        val nodes = arrayOf(
            "banners", "news", "unions", "representatives", "doctors", "teachers", 
            "hospitals", "schools", "restaurants", "hotels", "shops", 
            "transports", "police", "fire_service", "banks", 
            "pharmacies", "lawyers", "electronics", "plumbers", "mechanics", 
            "tourism", "history", "culture", "emergency", "blood"
        )
        for (node in nodes) { database.getReference(node).keepSynced(true) }
    }

    // --- টুলবার ও ড্রয়ার ---
    private fun setupToolbar() {
        // The toolbar's navigation icon is the only control here that opens the drawer. Closing it
        // is handled by setupDrawer and by the back callback.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
                toolbar.setNavigationOnClickListener {
                    findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
                }
        applyRainbowGradient(findViewById(R.id.appTitle))
    }

    /**
     * The work is posted to run after layout, so that the TextView's paint and text are ready when
     * the text is measured. The gradient runs horizontally across the measured width of the text
     * at that moment. Shader.TileMode.CLAMP keeps the end colour past that width. If the text
     * changes later, the gradient is not measured again.
     */
    private fun applyRainbowGradient(textView: TextView) {
        textView.post {
            val textShader = LinearGradient(0f, 0f, textView.paint.measureText(textView.text.toString()), 0f,
                intArrayOf(Color.parseColor("#FFEB3B"), Color.parseColor("#FF5722")), null, Shader.TileMode.CLAMP)
            textView.paint.shader = textShader
            textView.invalidate()
        }
    }

    /**
     * Every drawer item, including nav_home (which does nothing) and any id not listed, closes the
     * drawer. Returning true marks the tapped item as selected.
     */
    private fun setupDrawer() {
        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {}
                R.id.nav_map -> startActivity(Intent(this, MapActivity::class.java))
                R.id.nav_browser -> startActivity(Intent(this, BrowserActivity::class.java))
                R.id.nav_favorites -> startActivity(Intent(this, FavoritesActivity::class.java))
                R.id.nav_games -> startActivity(Intent(this, GameMenuActivity::class.java))
                R.id.nav_submit -> startActivity(Intent(this, SubmitDetailsActivity::class.java))
            }
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
            true
        }
    }

    /**
     * Detaching the banner listener stops Firebase from calling onDataChange and touching the
     * adapter of a destroyed activity. If setupBanner never ran, both fields are null and nothing
     * happens.
     */
    override fun onDestroy() {
        super.onDestroy()
        bannersListener?.let { bannersRef?.removeEventListener(it) }
    }

    // --- বটম নেভিগেশন ---
    override fun onResume() {
        super.onResume()
        // Resets the highlighted tab to Home each time the user comes back, so the tab tapped
        // before leaving does not stay selected. If the listener fires for this change, the
        // nav_home branch returns true and starts nothing.
        findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_home
    }

    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // The selection is set before the listener is attached, so this first selection cannot
        // start any activity.
        bottomNav.selectedItemId = R.id.nav_home
        bottomNav.setOnItemSelectedListener { item ->
            val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
            when (item.itemId) {
                R.id.nav_home -> true
                R.id.nav_services -> { val intent = Intent(this, UnionActivity::class.java); intent.addFlags(flags); startActivity(intent); true }
                R.id.nav_news -> { val intent = Intent(this, NewsListActivity::class.java); intent.addFlags(flags); startActivity(intent); true }
                R.id.nav_menu -> { val intent = Intent(this, MenuActivity::class.java); intent.addFlags(flags); startActivity(intent); true }
                else -> false
            }
        }
    }

    /**
     * bannerList is handed to BannerAdapter by reference, and the listener below edits that same
     * list and then notifies the adapter. The mediator's empty tab callback produces one plain
     * indicator dot per page, and the dots follow the page count as the adapter changes.
     */
    private fun setupBanner() {
        val viewPager = findViewById<ViewPager2>(R.id.bannerViewPager)
        val bannerList = mutableListOf<BannerItem>()
        val adapter = BannerAdapter(bannerList)
        viewPager.adapter = adapter
        val indicator = findViewById<TabLayout>(R.id.bannerIndicator)
        TabLayoutMediator(indicator, viewPager) { _, _ -> }.attach()

        val database = FirebaseDatabase.getInstance()
        bannersRef = database.getReference("banners")
        // addValueEventListener returns the listener it was given, so the stored value is the same
        // object that onDestroy removes.
        bannersListener = bannersRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // onDataChange delivers the whole node on every change, so the list is cleared
                // first. New snapshots then replace the banners instead of adding to them.
                bannerList.clear()
                if (snapshot.exists()) {
                    for (data in snapshot.children) {
                        // Children that cannot be mapped to BannerItem produce null here and are
                        // skipped. An existing node made up only of such children therefore ends
                        // with an empty carousel, not the fallback banner.
                        val banner = data.getValue(BannerItem::class.java)
                        banner?.let { bannerList.add(it) }
                    }
                } else {
                    // Only a missing or empty node leads here. It shows a single local banner
                    // built from a drawable and a string resource, so the carousel never starts
                    // out blank.
                    val welcomeMsg = getString(R.string.welcome_message)
                    bannerList.add(BannerItem("1", imageRes = R.drawable.banner_welcome, title = welcomeMsg))
                }
                adapter.notifyDataSetChanged()
            }
            override fun onCancelled(error: DatabaseError) {
                // On a cancelled read the list and the adapter are left exactly as they were, and
                // only a toast is shown.
                Toast.makeText(this@MainActivity, "ব্যানার লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Each tap is dispatched by tool.id, not by position, so the ids in getToolItems must match
     * these branches. All ids from 1 to 21 are mapped, so the fallback toast only appears for an
     * id outside that range.
     */
    private fun setupRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.toolsRecyclerView)
        val tools = getToolItems()
        val adapter = ToolAdapter(tools) { tool ->
            when (tool.id) {
                1 -> startActivity(Intent(this, DoctorListActivity::class.java)) // ডাক্তার তালিকা
                2 -> startActivity(Intent(this, TeacherListActivity::class.java)) // শিক্ষক তালিকা
                3 -> startActivity(Intent(this, HospitalListActivity::class.java)) // হাসপাতাল তালিকা
                4 -> startActivity(Intent(this, SchoolListActivity::class.java)) // স্কুল তালিকা
                5 -> startActivity(Intent(this, RestaurantListActivity::class.java)) // রেস্টুরেন্ট তালিকা
                6 -> startActivity(Intent(this, HotelListActivity::class.java)) // হোটেল তালিকা
                7 -> startActivity(Intent(this, ShopListActivity::class.java)) // দোকান তালিকা
                8 -> startActivity(Intent(this, TransportListActivity::class.java)) // পরিবহন সার্ভিস
                9 -> startActivity(Intent(this, PoliceListActivity::class.java)) // পুলিশ ষ্টেশন
                10 -> startActivity(Intent(this, FireServiceListActivity::class.java)) // ফায়ার সার্ভিস
                11 -> startActivity(Intent(this, BankListActivity::class.java)) // ব্যাংক তালিকা
                12 -> startActivity(Intent(this, PharmacyListActivity::class.java)) // ফার্মেসি তালিকা
                13 -> startActivity(Intent(this, LawyerListActivity::class.java)) // লইয়ার পরামর্শ
                14 -> startActivity(Intent(this, ElectronicsListActivity::class.java)) // ইলেকট্রনিক্স সেবা
                15 -> startActivity(Intent(this, PlumberListActivity::class.java)) // প্লাম্বার/ইলেকট্রিশিয়ান
                16 -> startActivity(Intent(this, MechanicListActivity::class.java)) // মেকানিক তালিকা
                17 -> startActivity(Intent(this, TourismListActivity::class.java)) // পর্যটন তালিকা
                18 -> startActivity(Intent(this, HistoryListActivity::class.java)) // ঐতিহাসিক স্থান
                19 -> startActivity(Intent(this, CultureListActivity::class.java)) // সাংস্কৃতিক স্থান
                20 -> startActivity(Intent(this, EmergencyActivity::class.java)) // জরুরী সেবা
                21 -> startActivity(Intent(this, BloodDonorListActivity::class.java)) // রক্তদাতা তালিকা
                else -> Toast.makeText(this, "${tool.title} ক্লিক করা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        }
        // With 4 columns the 21 tools fill 5 full rows and place 1 tile alone on a sixth row.
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.adapter = adapter
    }

    /**
     * The list is built again on every call, with titles read from string resources so that they
     * follow the current locale. The first argument is the id that the click handler switches on.
     * The last argument, a category label, is not read anywhere in this activity.
     */
    private fun getToolItems(): List<ToolItem> {
        return listOf(
            ToolItem(1, getString(R.string.cat_doctor), R.drawable.ic_tool_doctor, "Health"),
            ToolItem(2, getString(R.string.cat_teacher), R.drawable.ic_tool_teacher, "Education"),
            ToolItem(3, getString(R.string.cat_hospital), R.drawable.ic_tool_hospital, "Health"),
            ToolItem(4, getString(R.string.cat_school), R.drawable.ic_tool_school, "Education"),
            ToolItem(5, getString(R.string.cat_restaurant), R.drawable.ic_tool_restaurant, "Food"),
            ToolItem(6, getString(R.string.cat_hotel), R.drawable.ic_tool_hotel, "Travel"),
            ToolItem(7, getString(R.string.cat_shop), R.drawable.ic_tool_shop, "Shopping"),
            ToolItem(8, getString(R.string.cat_transport), R.drawable.ic_tool_transport, "Transport"),
            ToolItem(9, getString(R.string.cat_police), R.drawable.ic_tool_police, "Emergency"),
            ToolItem(10, getString(R.string.cat_fire_service), R.drawable.ic_tool_fire, "Emergency"),
            ToolItem(11, getString(R.string.cat_bank), R.drawable.ic_tool_bank, "Finance"),
            ToolItem(12, getString(R.string.cat_pharmacy), R.drawable.ic_tool_pharmacy, "Health"),
            ToolItem(13, getString(R.string.cat_lawyer), R.drawable.ic_tool_lawyer, "Legal"),
            ToolItem(14, getString(R.string.cat_electronics), R.drawable.ic_tool_electronics, "Service"),
            ToolItem(15, getString(R.string.cat_plumber), R.drawable.ic_tool_plumber, "Service"),
            ToolItem(16, getString(R.string.cat_mechanic), R.drawable.ic_tool_mechanic, "Service"),
            ToolItem(17, getString(R.string.cat_tourism_spot), R.drawable.ic_tool_tourism, "Travel"),
            ToolItem(18, getString(R.string.cat_history), R.drawable.ic_tool_history, "Info"),
            ToolItem(19, getString(R.string.cat_culture), R.drawable.ic_tool_culture, "Info"),
            ToolItem(20, getString(R.string.cat_emergency_service), R.drawable.ic_tool_emergency, "Emergency"),
            ToolItem(21, getString(R.string.cat_blood), R.drawable.ic_tool_blood, "Emergency")
        )
    }
}
