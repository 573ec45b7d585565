/*
 * Runs an in-app web browser with several tabs. Each tab is a WebView held in the tabs list, and
 * the webView field points at the visible one, so the URL bar, pull-to-refresh, navigation
 * buttons, back key and home-screen shortcut all act on the current tab. onCreate must bind the
 * views, register the layout's WebView as tab 0 and set webView before the first load, because
 * handlers read webView when they fire. Page callbacks check the reporting view against
 * tabs[currentTabIndex], so hidden tabs never drive the shared progress bar or URL text. Typed
 * text is either loaded as an address or turned into a Google search.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.view.WindowCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.cyranix.sarishabari.R

class BrowserActivity : AppCompatActivity() {

    private lateinit var urlEditText: EditText
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var webViewContainer: FrameLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Every open tab, in display order. Index 0 is the WebView from the layout, and later tabs are
     * added to webViewContainer by addNewTab. The list is never emptied, because closing the last
     * tab reloads it instead of removing it.
     */
    private val tabs = mutableListOf<WebView>()
    /**
     * Position in tabs of the tab on screen. The page callbacks compare against
     * tabs[currentTabIndex], so it must change together with webView.
     */
    private var currentTabIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)

        // স্ট্যাটাস বার সবুজ এবং আইকন গাঢ়
        window.statusBarColor = getColor(R.color.primary_green)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true

        urlEditText = findViewById(R.id.urlEditText)
        progressBar = findViewById(R.id.progressBar)
        webViewContainer = findViewById(R.id.webViewContainer)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        setupSwipeRefresh()

        // The layout's own WebView becomes tab 0. webView must be assigned here, before
        // loadUrlDirect below touches it.
        val initialWebView = findViewById<WebView>(R.id.webView)
        configureWebView(initialWebView)
        tabs.add(initialWebView)
        currentTabIndex = 0
        webView = initialWebView

        setupToolbar()
        setupUrlBar()
        setupShortcuts()
        setupNavigationButtons()

        loadUrlDirect("https://www.google.com")
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getColor(R.color.primary_green))
        swipeRefreshLayout.setOnRefreshListener {
            webView.reload()
        }
        // Reports that the child can still scroll up whenever the page is below its top (direction
        // -1 means upward). Pull-to-refresh therefore only starts when the current page is
        // scrolled to the top.
        swipeRefreshLayout.setOnChildScrollUpCallback { _, _ ->
            webView.canScrollVertically(-1)
        }
    }

    /**
     * Gives every tab the same settings and clients. The clients are not tied to one tab, so each
     * callback first checks which WebView reported.
     */
    private fun configureWebView(wv: WebView) {
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Pinch zoom stays on while the on-screen zoom buttons are hidden.
            builtInZoomControls = true
            displayZoomControls = false
        }
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // A background tab that finishes loading must not overwrite the spinner, progress
                // bar or URL text of the tab on screen.
                if (view == tabs[currentTabIndex]) {
                    progressBar.visibility = ProgressBar.GONE
                    swipeRefreshLayout.isRefreshing = false
                    urlEditText.setText(url)
                }
            }

            // http/https ছাড়া অন্য লিংক ওয়েবভিউতে লোড হয় না
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                if (url == null) return false
                return !url.startsWith("http://") && !url.startsWith("https://")
            }
        }

        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (view == tabs[currentTabIndex]) {
                    // Any value below 100 means the page is still loading. At 100 the bar hides,
                    // matching onPageFinished.
                    if (newProgress < 100) {
                        progressBar.visibility = ProgressBar.VISIBLE
                    } else {
                        progressBar.visibility = ProgressBar.GONE
                    }
                }
            }
        }
    }

    /**
     * Creates a WebView that fills the container, configures it and appends it. It is shown before
     * loading, so by the time its callbacks fire it is already tabs[currentTabIndex].
     */
    private fun addNewTab(url: String = "https://www.google.com") {
        val newWebView = WebView(this)
        newWebView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        configureWebView(newWebView)
        webViewContainer.addView(newWebView)
        tabs.add(newWebView)

        // switchToTab runs while the new tab's url is still null, so the URL text is cleared and
        // the shortcuts strip is shown.
        switchToTab(tabs.size - 1)
        newWebView.loadUrl(url)
    }

    /**
     * Out-of-range indexes are ignored. Only the chosen tab is VISIBLE. The others are set to GONE
     * but are not destroyed, so they keep their pages and history.
     */
    private fun switchToTab(index: Int) {
        if (index in 0 until tabs.size) {
            currentTabIndex = index
            for (i in tabs.indices) {
                tabs[i].visibility = if (i == index) View.VISIBLE else View.GONE
            }
            webView = tabs[index]
            urlEditText.setText(webView.url ?: "")

            // The shortcuts strip appears only for a tab with nothing loaded, meaning a null url
            // or about:blank.
            if (webView.url == null || webView.url == "about:blank") {
                findViewById<HorizontalScrollView>(R.id.shortcutsScrollView).visibility = View.VISIBLE
            } else {
                findViewById<HorizontalScrollView>(R.id.shortcutsScrollView).visibility = View.GONE
            }
        }
    }

    /**
     * Builds a bottom sheet that lists each tab with its 1-based number, title and URL, and
     * highlights the current tab. Each row captures its index when the sheet is built, so after a
     * close the sheet is dismissed and rebuilt to keep those indexes matching tabs.
     */
    private fun showTabsDialog() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_tabs, null)
        val tabsListLayout = view.findViewById<android.widget.LinearLayout>(R.id.tabsListLayout)

        val btnAddTab = view.findViewById<android.widget.TextView>(R.id.btnAddTab)
        btnAddTab.setOnClickListener {
            addNewTab()
            dialog.dismiss()
        }

        for ((index, tab) in tabs.withIndex()) {
            val tabView = layoutInflater.inflate(R.layout.item_tab, null)

            // Fallback labels for a tab that has no title or URL yet.
            val title = tab.title ?: "New Tab"
            val url = tab.url ?: "Empty"

            tabView.findViewById<android.widget.TextView>(R.id.tabTitle).text = "${index + 1}. $title"
            tabView.findViewById<android.widget.TextView>(R.id.tabUrl).text = url

            if (index == currentTabIndex) {
                tabView.setBackgroundColor(getColor(R.color.light_gray))
            }

            tabView.setOnClickListener {
                switchToTab(index)
                dialog.dismiss()
            }

            val btnClose = tabView.findViewById<View>(R.id.btnCloseTab)
            btnClose.setOnClickListener {
                // The last remaining tab is never removed. Closing it just reloads the Google
                // start page in it.
                if (tabs.size > 1) {
                    // The view is detached and dropped from tabs before it is destroyed, so tabs
                    // holds only live WebViews.
                    webViewContainer.removeView(tab)
                    tabs.removeAt(index)
                    tab.destroy()

                    // Keeps the same page selected when an earlier tab closes. With tabs 0..2 and
                    // current 2, closing 0 makes current 1, which is the same WebView. Closing
                    // current 2 moves to 1. Closing index 0 while current is 0 leaves 0, which is
                    // now the former tab 1.
                    if (currentTabIndex >= index && currentTabIndex > 0) {
                        currentTabIndex--
                    }
                    // Also reassigns webView, which still pointed at the destroyed WebView if the
                    // closed tab was current.
                    switchToTab(currentTabIndex)
                    dialog.dismiss()
                    showTabsDialog()
                } else {
                    loadUrlDirect("https://www.google.com")
                    dialog.dismiss()
                }
            }

            tabsListLayout.addView(tabView)
        }

        dialog.setContentView(view)
        dialog.show()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The up arrow finishes the activity rather than going back in page history.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupUrlBar() {
        urlEditText = findViewById(R.id.urlEditText)
        val goButton = findViewById<MaterialButton>(R.id.goButton)
        goButton.setOnClickListener { loadUrl() }
        // Accepts both the keyboard's Go action and a hardware Enter key-down. Returning true
        // consumes the event.
        urlEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO ||
                (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                loadUrl()
                true
            } else false
        }
    }

    private fun loadUrl() {
        var url = urlEditText.text.toString().trim()
        if (url.isNotEmpty()) {
            if (isUrl(url)) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "https://$url"
                }
                webView.loadUrl(url)
            } else {
                val searchUrl = "https://www.google.com/search?q=${Uri.encode(url)}"
                webView.loadUrl(searchUrl)
            }
            // Hides the keyboard once the request is submitted.
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(urlEditText.windowToken, 0)
            findViewById<HorizontalScrollView>(R.id.shortcutsScrollView).visibility = View.GONE
        }
    }

    private fun isUrl(text: String): Boolean {
        return text.contains(".") && !text.contains(" ") &&
                (text.contains(".com") || text.contains(".org") || text.contains(".net") ||
                        text.contains(".bd") || text.contains(".edu") || text.contains(".gov") ||
                        text.startsWith("http://") || text.startsWith("https://") || text.startsWith("www."))
    }

    /**
     * Back first walks the current tab's history and leaves the activity only when that tab cannot
     * go back.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else finish()
    }

    /**
     * Two chips go through openExternalApp so another app can handle them. The rest load in the
     * current tab.
     */
    private fun setupShortcuts() {
        findViewById<Chip>(R.id.shortcutGoogle).setOnClickListener { loadUrlDirect("https://www.google.com") }
        findViewById<Chip>(R.id.shortcutFacebook).setOnClickListener { openExternalApp("https://www.facebook.com") }
        findViewById<Chip>(R.id.shortcutYouTube).setOnClickListener { openExternalApp("https://www.youtube.com") }
        findViewById<Chip>(R.id.shortcutWikipedia).setOnClickListener { loadUrlDirect("https://bn.wikipedia.org") }
        findViewById<Chip>(R.id.shortcutBdNews).setOnClickListener { loadUrlDirect("https://www.prothomalo.com") }
    }

    /**
     * Sends an ACTION_VIEW intent so an installed app or browser can take the link. If
     * startActivity throws, for example because no activity matches, the page loads in the current
     * tab instead.
     */
    private fun openExternalApp(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            loadUrlDirect(url)
        }
    }

    /**
     * Loads a complete URL as given, skipping loadUrl's address check and search fallback. The URL
     * bar shows it until onPageFinished replaces it with the final address.
     */
    private fun loadUrlDirect(url: String) {
        urlEditText.setText(url)
        webView.loadUrl(url)
        findViewById<HorizontalScrollView>(R.id.shortcutsScrollView).visibility = View.GONE
    }

    /**
     * Each handler reads webView at click time, so it follows tab switches. Back and forward do
     * nothing when the current tab has no history in that direction.
     */
    private fun setupNavigationButtons() {
        findViewById<android.widget.ImageButton>(R.id.btnBack).setOnClickListener {
            if (webView.canGoBack()) webView.goBack()
        }
        findViewById<android.widget.ImageButton>(R.id.btnForward).setOnClickListener {
            if (webView.canGoForward()) webView.goForward()
        }
        findViewById<android.widget.ImageButton>(R.id.btnRefresh).setOnClickListener {
            webView.reload()
        }
        findViewById<android.widget.ImageButton>(R.id.btnTabs).setOnClickListener {
            showTabsDialog()
        }
        findViewById<android.widget.ImageButton>(R.id.btnHome).setOnClickListener {
            loadUrlDirect("https://www.google.com")
            urlEditText.setText("https://www.google.com")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.browser_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Returning true marks the item as handled. Other items go to the superclass.
            R.id.action_add_to_home -> {
                createShortcut()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Asks the launcher to pin a home-screen shortcut that opens the current tab's URL through an
     * ACTION_VIEW intent. The shortcut is labelled with the page title or a fallback. If no page
     * is loaded, or the launcher cannot pin shortcuts, only a toast is shown.
     */
    private fun createShortcut() {
        val currentUrl = webView.url
        val currentTitle = webView.title ?: "Web Shortcut"
        if (currentUrl.isNullOrEmpty()) {
            Toast.makeText(this, "\u0995\u09cb\u09a8\u09cb \u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u0993\u09df\u09c7\u09ac\u09aa\u09c7\u099c \u09a8\u09c7\u0987", Toast.LENGTH_SHORT).show()
            return
        }
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
            // The id includes the current time in milliseconds, so repeated requests for the same
            // page do not share an id.
            val shortcutInfo = ShortcutInfoCompat.Builder(this, "shortcut_${System.currentTimeMillis()}")
                .setShortLabel(currentTitle)
                .setLongLabel(currentTitle)
                .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
                .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl)))
                .build()
            // The null callback means no result comes back. The toast that follows only confirms
            // the request was sent, not that the user accepted it.
            ShortcutManagerCompat.requestPinShortcut(this, shortcutInfo, null)
            Toast.makeText(this, "\u09b9\u09cb\u09ae \u09b8\u09cd\u0995\u09cd\u09b0\u09bf\u09a8\u09c7 \u09af\u09cb\u0997 \u0995\u09b0\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09b0\u09bf\u0995\u09cb\u09df\u09c7\u09b8\u09cd\u099f \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09b9\u09df\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "\u0986\u09aa\u09a8\u09be\u09b0 \u09ab\u09cb\u09a8\u09c7 \u09b6\u09b0\u09cd\u099f\u0995\u09be\u099f \u09b8\u09be\u09aa\u09cb\u09b0\u09cd\u099f \u0995\u09b0\u099b\u09c7 \u09a8\u09be", Toast.LENGTH_SHORT).show()
        }
    }
}
