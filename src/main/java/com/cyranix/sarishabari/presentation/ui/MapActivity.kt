package com.cyranix.sarishabari.presentation.ui

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.cyranix.sarishabari.R

class MapActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        window.statusBarColor = getColor(R.color.primary_green)

        val mapWebView = findViewById<WebView>(R.id.mapWebView)
        mapWebView.settings.javaScriptEnabled = true
        // Keeps the map's own links inside the WebView instead of an outside browser.
        mapWebView.webViewClient = WebViewClient()
        // OpenStreetMap embed around Sarishabari with a marker on the town.
        mapWebView.loadUrl("https://www.openstreetmap.org/export/embed.html?bbox=89.76,24.68,89.90,24.80&layer=mapnik&marker=24.74,89.83")
    }
}
