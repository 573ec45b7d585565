/*
 * Shows one news item passed in through intent extras: title, description, source and date as
 * text, plus an image loaded from a URL. All the setup happens in onCreate, and the only other
 * method handles the toolbar's up arrow.
 */
package com.cyranix.sarishabari.presentation.ui

import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat

import coil.Coil
import coil.request.ImageRequest

import com.cyranix.sarishabari.R

import androidx.appcompat.app.AppCompatActivity

class NewsDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar becomes the action bar so the up arrow can appear. Its title is hidden
        // because the page has its own title view.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        
        // Status Bar Color
        window.statusBarColor = getColor(R.color.primary_green)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true

        val image = findViewById<ImageView>(R.id.detailImage)
        val title = findViewById<TextView>(R.id.detailTitle)
        val source = findViewById<TextView>(R.id.detailSource)
        val date = findViewById<TextView>(R.id.detailDate)
        val description = findViewById<TextView>(R.id.detailDescription)

        // Get data from Intent
        val titleText = intent.getStringExtra("EXTRA_TITLE")
        val descText = intent.getStringExtra("EXTRA_DESCRIPTION")
        val sourceText = intent.getStringExtra("EXTRA_SOURCE")
        val dateText = intent.getStringExtra("EXTRA_DATE")
        val imageUrl = intent.getStringExtra("EXTRA_IMAGE_URL")

        // Missing extras come back as null, and a TextView shows null text as empty. A sender that
        // skips a key just leaves that field blank.
        title.text = titleText
        description.text = descText
        source.text = sourceText
        date.text = dateText

        // A null or empty URL skips the loader and shows the placeholder directly. Otherwise Coil
        // shows the same placeholder while loading and on failure, then crossfades the image in.
        if (!imageUrl.isNullOrEmpty()) {
            val imageLoader = Coil.imageLoader(image.context)
            val request = ImageRequest.Builder(image.context)
                .data(imageUrl)
                .target(image)
                .crossfade(true)
                .placeholder(R.drawable.banner_placeholder)
                .error(R.drawable.banner_placeholder)
                .build()
            imageLoader.enqueue(request)
        } else {
            image.setImageResource(R.drawable.banner_placeholder)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow arrives as android.R.id.home. Finishing returns to whatever screen launched
        // this one.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
