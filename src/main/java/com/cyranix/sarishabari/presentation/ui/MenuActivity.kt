/*
 * Shows a menu whose rows open other screens, share or rate the app, open external pages, sign
 * out, and change theme or language. onCreate styles the status bar, then sets up the theme
 * switch, the row listeners and the bottom navigation independently of one another. The theme
 * choice is kept in private shared preferences and applied through AppCompat's night mode.
 * Language goes through AppCompat's per-app locale list. Both are app-wide settings rather than
 * state held by this activity.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.LocaleListCompat
import androidx.core.view.WindowCompat

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.cyranix.sarishabari.MainActivity
import com.cyranix.sarishabari.R

class MenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        // Status bar color
        window.statusBarColor = getColor(R.color.primary_green)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // A light status bar appearance gives dark icons over the colored bar.
        insetsController.isAppearanceLightStatusBars = true

        // Setup Theme Toggle
        setupTheme()

        // Setup click listeners
        setupClickListeners()

        // Setup Bottom Navigation
        setupBottomNavigation()
    }

    private fun setupTheme() {
        val themeSwitch = findViewById<SwitchCompat>(R.id.themeSwitch)
        val sharedPrefs = getSharedPreferences("theme_prefs", MODE_PRIVATE)
        // Defaults to false, so a fresh install starts with the switch off.
        val isDarkMode = sharedPrefs.getBoolean("dark_mode", false)

        // Set before the listener is attached, so restoring the stored value neither rewrites the
        // preference nor changes the night mode.
        themeSwitch.isChecked = isDarkMode

        themeSwitch.setOnCheckedChangeListener { _, isChecked ->
            sharedPrefs.edit().putBoolean("dark_mode", isChecked).apply()
            // The preference is saved before the mode changes, because changing the default night
            // mode can recreate running activities and the stored value must already match.
            if (isChecked) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        // Tapping anywhere on the row flips the switch, which fires the listener above, so both
        // paths save and apply the choice the same way.
        findViewById<LinearLayout>(R.id.menuTheme).setOnClickListener {
            themeSwitch.isChecked = !themeSwitch.isChecked
        }
    }

    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Marks this screen's tab before the listener exists, so selecting it at startup triggers
        // no navigation.
        bottomNav.selectedItemId = R.id.nav_menu
        // Returning true shows the item as selected. The menu tab returns true without navigating,
        // and unknown ids return false.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    val intent = Intent(this, MainActivity::class.java)
                    // CLEAR_TOP with SINGLE_TOP reuses an instance of the target already in the
                    // task instead of stacking a new one. Finishing this activity keeps the menu
                    // out of the back stack.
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
                R.id.nav_news -> {
                    val intent = Intent(this, NewsListActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                    true
                }
                R.id.nav_menu -> true
                else -> false
            }
        }
    }

    private fun setupClickListeners() {
        // Header Back button
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // 1. ডেভেলপার সম্পর্কে
        findViewById<LinearLayout>(R.id.menuDev).setOnClickListener {
            val intent = Intent(this, DeveloperActivity::class.java)
            startActivity(intent)
        }

        // 2. অ্যাপটি শেয়ার করুন
        findViewById<LinearLayout>(R.id.menuShare).setOnClickListener {
            // Plain-text send intent. Wrapping it in a chooser makes the system ask for a target
            // app every time.
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "\u09b8\u09b0\u09bf\u09b7\u09be\u09ac\u09be\u09a1\u09bc\u09c0 \u09b9\u09be\u09ac \u0985\u09cd\u09af\u09be\u09aa\u099f\u09bf \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u0995\u09b0\u09c1\u09a8: https://play.google.com/store/apps/details?id=com.rakib.sarishabari")
            }
            startActivity(Intent.createChooser(shareIntent, "\u09b6\u09c7\u09df\u09be\u09b0 \u0995\u09b0\u09c1\u09a8"))
        }

        // 3. অ্যাপটি রেট করুন
        findViewById<LinearLayout>(R.id.menuRate).setOnClickListener {
            // Tries the store app's scheme first. If no activity can take it, startActivity throws
            // and the web page for the same package id opens instead.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }  

        // 5. প্রাইভেসি পলিসি
        findViewById<LinearLayout>(R.id.menuPrivacy).setOnClickListener {
            val intent = Intent(this, PrivacyPolicyActivity::class.java)
            startActivity(intent)
        }

        // 6. আমাদের ওয়েবসাইট
        findViewById<LinearLayout>(R.id.menuWebsite).setOnClickListener {
            val url = "https://www.townportal.example"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        // 7. লগআউট
        findViewById<LinearLayout>(R.id.menuLogout).setOnClickListener {
            // Signs out first. Then NEW_TASK with CLEAR_TASK starts the login screen on an emptied
            // task, so back can't return to signed-in screens.
            FirebaseAuth.getInstance().signOut()
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }

        // 8. সামাজিক যোগাযোগ
        findViewById<ImageView>(R.id.socialFb).setOnClickListener {
            // Same fallback as rating: the app scheme first, and the web page if startActivity
            // throws.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/examplepage"))
                startActivity(intent)
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage")))
            }
        }

        findViewById<ImageView>(R.id.socialYoutube).setOnClickListener {
            val youtubeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/@examplechannel"))
            startActivity(youtubeIntent)
        }

        // 9. ভাষা নির্বাচন
        findViewById<LinearLayout>(R.id.menuLanguage).setOnClickListener {
            showLanguageDialog()
        }
    }

    private fun showLanguageDialog() {
        // The dialog's item index follows this array's order: 0 selects the "bn" tag and 1 selects
        // "en". Any other index does nothing.
        val languages = arrayOf(getString(R.string.bengali), getString(R.string.english))
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.select_language))
        builder.setItems(languages) { _, which ->
            when (which) {
                0 -> setLocale("bn")
                1 -> setLocale("en")
            }
        }
        builder.show()
    }

    private fun setLocale(languageCode: String) {
        // AppCompat applies the tag app-wide and recreates running activities in the new locale.
        val appLocale: LocaleListCompat = LocaleListCompat.forLanguageTags(languageCode)
        AppCompatDelegate.setApplicationLocales(appLocale)
    }
}
