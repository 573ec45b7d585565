/*
 * Shows a fixed developer contact page. Its toolbar acts as a back button, and each of its three
 * rows hands off to another app through an implicit intent: an email draft, the phone dialer with
 * a number filled in, and a Facebook profile page.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import com.cyranix.sarishabari.R

class DeveloperActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer)

        // স্ট্যাটাস বার কালার কাস্টমাইজেশন
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setupToolbar()
        setupClickListeners()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar must be the action bar before the up arrow can be enabled; the default title
        // is hidden.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupClickListeners() {

        // Email Click
        findViewById<LinearLayout>(R.id.devEmail).setOnClickListener {
            // ACTION_SENDTO with a mailto URI limits the choice to email apps.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:developer@mail.example")
            startActivity(intent)
        }

        // Phone Click
        findViewById<LinearLayout>(R.id.devPhone).setOnClickListener {
            // ACTION_DIAL only fills in the number and leaves the call to the user, so no call
            // permission is needed.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:00000000000")
            startActivity(intent)
        }

        // Facebook Click
        findViewById<LinearLayout>(R.id.devFacebook).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/yourprofile"))
            startActivity(intent)
        }
    }
}
