/*
 * Drives the menu screen under Robolectric and checks three kinds of effect: the dark-mode row
 * stores its choice in shared preferences and MainActivity reads it back, the language dialog sets
 * the application locales, and the other rows start screens or open links. Activities started
 * through start are recorded in started, and reset destroys them. forgetEarlierActivities and
 * reset together clear AppCompat's process-wide state (the delegate registry, night mode and
 * locales), which would otherwise carry over from one test to the next.
 */
package com.cyranix.sarishabari

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.LocaleList
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.os.LocaleListCompat
import com.cyranix.sarishabari.presentation.ui.DeveloperActivity
import com.cyranix.sarishabari.presentation.ui.MenuActivity
import com.cyranix.sarishabari.presentation.ui.PrivacyPolicyActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs every task already queued on the main looper, so work posted by a click has finished before
 * the assertions that follow.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    // Controllers of the activities started through start, kept in start order so reset can
    // destroy each one.
    private val started = mutableListOf<ActivityController<*>>()
    // setup moves the activity through create, start, resume and visible. The controller is
    // recorded and the activity itself is returned.
    private fun <T : Activity> start(screen: Class<T>) = Robolectric.buildActivity(screen).setup().also { started += it }.get()
    private fun menu() = start(MenuActivity::class.java)

    // The registry is a private static field that is reached by reflection. If the field is
    // renamed, getDeclaredField throws NoSuchFieldException and every test in this class fails
    // before it runs.
    @Before
    fun forgetEarlierActivities() {
        // Robolectric never destroys the activities of earlier tests, and a night-mode change
        // recreates them all (old menus then restore their own switch state)
        val delegates = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
        (delegates.get(null) as MutableCollection<*>).clear()
    }

    @After
    fun reset() {
        // Only activities started through start are destroyed here. Activities built directly with
        // Robolectric.buildActivity are not.
        started.forEach { it.destroy() }
        // Night mode and application locales are static AppCompat settings, so both go back to
        // light mode and the system locales before the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    @Test
    fun darkModeIsSavedAndReadOnTheNextStart() {
        val first = menu()
        assertFalse(first.findViewById<SwitchCompat>(R.id.themeSwitch).isChecked)
        // The click goes to the row, not to the switch. The test then expects dark_mode set in
        // theme_prefs and the default night mode changed to MODE_NIGHT_YES.
        first.findViewById<View>(R.id.menuTheme).performClick()
        idle()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("dark_mode", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // a new start: the process begins in light mode and reads the stored choice back
        started.removeAt(0).destroy()
        // Setting light mode mimics a fresh process. If MainActivity did not read theme_prefs when
        // it starts, the next assertion would still see MODE_NIGHT_NO.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        start(MainActivity::class.java)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // A menu started after the mode is restored must show its switch as checked.
        assertTrue(menu().findViewById<SwitchCompat>(R.id.themeSwitch).isChecked)
    }

    @Test
    fun languageDialogSetsEnglishOrBengali() {
        // Each triple holds the dialog item position, the expected language tag and the expected
        // text of change_language in that locale. Position 1 is English and position 0 is Bengali,
        // so the second pass also tests switching from one chosen locale to the other.
        for ((which, tag, row) in listOf(Triple(1, "en", "Change language"), Triple(0, "bn", "ভাষা পরিবর্তন"))) {
            menu().findViewById<View>(R.id.menuLanguage).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // Simulates a tap on the list item at position which, using the position as the item
            // id too.
            dialog.listView.performItemClick(null, which, which.toLong())
            idle()
            // toLanguageTags joins all tags with commas, so comparing it to a single tag also
            // checks that no other locale is set.
            assertEquals(tag, AppCompatDelegate.getApplicationLocales().toLanguageTags())
            // the system restarts the screens with the chosen locales (Robolectric doesn't), and
            // the menu's rows then read in that language
            val screen = menu()
            // unwrap returns the platform LocaleList that LocaleListCompat wraps. The copied
            // configuration then carries the chosen locales.
            val config = Configuration(screen.resources.configuration).apply { setLocales(AppCompatDelegate.getApplicationLocales().unwrap() as LocaleList) }
            // createConfigurationContext resolves resources in the chosen locale without
            // recreating the activity.
            assertEquals(row, screen.createConfigurationContext(config).getString(R.string.change_language))
        }
    }

    @Test
    fun rowsStartTheirScreensAndLinks() {
        val menu = menu()
        // Returns the intent popped from the menu's queue of started activities. Each call takes
        // one entry, so clicks and reads must stay paired.
        fun open(id: Int): Intent {
            menu.findViewById<View>(id).performClick()
            return shadowOf(menu).nextStartedActivity
        }
        assertEquals(DeveloperActivity::class.java.name, open(R.id.menuDev).component?.className)
        assertEquals(PrivacyPolicyActivity::class.java.name, open(R.id.menuPrivacy).component?.className)
        // The share row wraps an ACTION_SEND intent inside a chooser, and the inner intent travels
        // in EXTRA_INTENT.
        val share = open(R.id.menuShare)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action)
        // The store link is built from the running package name, so it follows any change to the
        // application id.
        assertEquals("market://details?id=${menu.packageName}", open(R.id.menuRate).dataString)
        assertEquals("https://www.townportal.example", open(R.id.menuWebsite).dataString)
        assertEquals("fb://page/examplepage", open(R.id.socialFb).dataString)
        assertEquals("https://www.youtube.com/@examplechannel", open(R.id.socialYoutube).dataString)
        // The back button must finish the menu itself rather than start another screen.
        menu.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(menu.isFinishing)

        // These two screens are built directly, so they are not recorded in started.
        val developer = Robolectric.buildActivity(DeveloperActivity::class.java).setup().get()
        developer.findViewById<View>(R.id.devPhone).performClick()
        assertEquals("tel:00000000000", shadowOf(developer).nextStartedActivity.dataString)
        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        val toolbar = privacy.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(privacy.isFinishing)
    }
}
