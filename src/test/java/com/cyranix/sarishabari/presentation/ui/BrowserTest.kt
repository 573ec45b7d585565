/*
 * Exercises BrowserActivity's tabbed browser. Text in the URL bar becomes either an https address
 * or a search on the home page. Shortcuts either load a page or hand off to another app. The tabs
 * sheet adds, switches and closes tabs, and add-to-home requests a pinned shortcut. Each tab is a
 * WebView inside webViewContainer, and the helpers rely on exactly one of them being visible.
 */
package com.cyranix.sarishabari.presentation.ui

import android.app.Dialog
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.children
import com.cyranix.sarishabari.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private lateinit var activity: BrowserActivity
    /**
     * The start page of each new tab and the base of search URLs.
     */
    private val home = "https://www.google.com"

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun container() = activity.findViewById<FrameLayout>(R.id.webViewContainer)
    /**
     * single throws if no tab, or more than one, is visible, so every test that calls this also
     * checks that rule.
     */
    private fun current() = container().children.single { it.visibility == View.VISIBLE } as WebView
    /**
     * Reads the URL most recently passed to loadUrl on the visible WebView.
     */
    private fun loaded() = shadowOf(current()).lastLoadedUrl
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun type(text: String) {
        activity.findViewById<EditText>(R.id.urlEditText).setText(text)
        click(R.id.goButton)
    }

    /**
     * Idles so the sheet is shown before it is returned as the latest dialog.
     */
    private fun openTabs(): Dialog {
        click(R.id.btnTabs)
        idle()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * The child at position i of the sheet's list is the row for tab i.
     */
    private fun row(sheet: Dialog, i: Int) = sheet.findViewById<LinearLayout>(R.id.tabsListLayout).getChildAt(i)

    @Test
    fun urlBarLoadsAddressOrSearch() {
        assertEquals(home, loaded())
        // Text with a dot and no scheme gets an https prefix.
        type("example.com")
        assertEquals("https://example.com", loaded())
        // Text with a space becomes a search query, with the space percent-encoded as %20.
        type("hello world")
        assertEquals("$home/search?q=hello%20world", loaded())
    }

    @Test
    fun shortcutLoadsPageOrOpensApp() {
        click(R.id.shortcutWikipedia)
        assertEquals("https://bn.wikipedia.org", loaded())
        // The Facebook shortcut starts an ACTION_VIEW intent instead of loading the page in a tab.
        click(R.id.shortcutFacebook)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.facebook.com", intent.dataString)
    }

    @Test
    fun tabsSheetAddsSwitchesAndCloses() {
        type("example.com")
        val first = current()
        // A new tab becomes current and loads the home page, and the earlier tab stays in the
        // container.
        openTabs().findViewById<View>(R.id.btnAddTab).performClick()
        assertEquals(2, container().childCount)
        assertNotSame(first, current())
        assertEquals(home, loaded())

        // Switching back to row 0 also restores that tab's URL into the bar.
        row(openTabs(), 0).performClick()
        assertSame(first, current())
        assertEquals("https://example.com", activity.findViewById<EditText>(R.id.urlEditText).text.toString())

        // Closing the first tab leaves only the tab added later, which becomes current.
        row(openTabs(), 0).findViewById<View>(R.id.btnCloseTab).performClick()
        assertEquals(1, container().childCount)
        val last = current()
        assertNotSame(first, last)

        // The last tab is kept and sent home.
        type("example.org")
        // Closing the only tab keeps the same WebView and reloads the home page rather than
        // leaving no tabs.
        row(openTabs(), 0).findViewById<View>(R.id.btnCloseTab).performClick()
        assertSame(last, current())
        assertEquals(home, loaded())
    }

    @Test
    fun addToHomeAsksForPinnedShortcut() {
        type("example.com")
        // Runs the options item through the shadow, as if the user had picked it from the menu.
        shadowOf(activity).clickMenuItem(R.id.action_add_to_home)
        // A lambda, so each call queries the pinned shortcuts again.
        val pinned = { activity.getSystemService(ShortcutManager::class.java).pinnedShortcuts }
        assertEquals(listOf("https://example.com"), pinned().map { it.intent?.dataString })
        val sent = ShadowToast.getTextOfLatestToast()

        // For a tab with an empty URL, no second shortcut is pinned, and a second toast appears
        // with different text.
        current().loadUrl("") // a tab with nothing loaded
        shadowOf(activity).clickMenuItem(R.id.action_add_to_home)
        assertEquals(1, pinned().size)
        assertEquals(2, ShadowToast.shownToastCount())
        assertNotEquals(sent, ShadowToast.getTextOfLatestToast())
    }
}
