/*
 * Robolectric tests for MainActivity's home screen: the banner pager, the tool tiles, the drawer
 * and bottom navigation, and the back-press exit. Each test starts from an empty database, builds
 * the activity, and runs queued main-looper work with idle so that database callbacks and posted
 * UI work land before the asserts. Rows are checked by binding them into fresh holders with bound,
 * and started screens are read back one at a time with opened.
 */
package com.cyranix.sarishabari

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.cyranix.sarishabari.presentation.ui.*
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Runs the main looper's due tasks and advances its clock by ms; the default of zero runs only
 * what is already due.
 */
private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
/**
 * Takes the next activity start recorded for a and returns its class name, or null if none was
 * started, so each call sees a different start.
 */
private fun opened(a: Activity): String? = shadowOf(a).nextStartedActivity?.component?.className

/** Binds row [pos] of the list into a fresh holder and returns its view (also used by UnionAndNewsTest). */
@Suppress("UNCHECKED_CAST")
internal fun bound(rv: RecyclerView, pos: Int): View {
    // The cast lets one helper drive any adapter whatever its holder type.
    val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // A holder of the row's own view type is created and bound directly, so rows the list never
    // laid out can still be read.
    return adapter.createViewHolder(rv, adapter.getItemViewType(pos)).also { adapter.bindViewHolder(it, pos) }.itemView
}

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun reset() {
        // Clears every stored path so each test begins with no banners; idle then lets the
        // removal's callbacks run.
        FirebaseDatabase.getInstance().reference.removeValue()
        idle()
    }

    /**
     * setup drives the activity to resumed, and idle runs the work it queued, such as database
     * listeners.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    @Test
    fun welcomeBannerUntilBannersAreStored() {
        val main = home()
        // ViewPager2 holds its pages in an internal RecyclerView, its first child, which bound can
        // read.
        val pages = main.findViewById<ViewPager2>(R.id.bannerViewPager).getChildAt(0) as RecyclerView
        // With nothing stored, exactly one page exists: the built-in welcome banner.
        assertEquals(1, pages.adapter!!.itemCount)
        assertEquals(main.getString(R.string.welcome_message), bound(pages, 0).contentDescription)

        FirebaseDatabase.getInstance().getReference("banners").setValue(mapOf(
            "b1" to mapOf("id" to "b1", "title" to "মেলা", "imageUrl" to "https://example.bd/1.png"),
            "b2" to mapOf("id" to "b2", "title" to "হাট", "imageUrl" to "https://example.bd/2.png")))
        idle()
        // The two stored banners replace the welcome page, in key order b1 then b2.
        assertEquals(listOf("মেলা", "হাট"), (0..1).map { bound(pages, it).contentDescription })
    }

    @Test
    fun closedHomeStopsHearingBanners() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
        val pages = screen.get().findViewById<ViewPager2>(R.id.bannerViewPager).getChildAt(0) as RecyclerView
        // Taking the activity through pause, stop and destroy must detach its banner listener.
        screen.pause().stop().destroy()
        FirebaseDatabase.getInstance().getReference("banners").setValue(mapOf("b1" to mapOf("title" to "মেলা"), "b2" to mapOf("title" to "হাট")))
        idle()
        // The later write of two banners is not heard, so the single welcome page remains.
        assertEquals(1, pages.adapter!!.itemCount)
    }

    @Test
    fun eachTileOpensItsScreen() {
        val main = home()
        val tiles = main.findViewById<RecyclerView>(R.id.toolsRecyclerView)
        val screens = listOf(DoctorListActivity::class, TeacherListActivity::class, HospitalListActivity::class,
            SchoolListActivity::class, RestaurantListActivity::class, HotelListActivity::class, ShopListActivity::class,
            TransportListActivity::class, PoliceListActivity::class, FireServiceListActivity::class,
            BankListActivity::class, PharmacyListActivity::class, LawyerListActivity::class,
            ElectronicsListActivity::class, PlumberListActivity::class, MechanicListActivity::class,
            TourismListActivity::class, HistoryListActivity::class, CultureListActivity::class,
            EmergencyActivity::class, BloodDonorListActivity::class)
        // The list order matters: tile i must open screens[i], for all 21 tiles.
        assertEquals(21, tiles.adapter!!.itemCount)
        screens.forEachIndexed { i, screen ->
            bound(tiles, i).performClick()
            // Each click's screen is consumed by opened, so a tile that started nothing would give
            // null here.
            assertEquals(screen.java.name, opened(main))
        }
    }

    @Test
    fun drawerAndBottomNavigationOpenTheirScreens() {
        val main = home()
        val drawer = main.findViewById<NavigationView>(R.id.navigationView).menu
        mapOf(R.id.nav_map to MapActivity::class, R.id.nav_browser to BrowserActivity::class,
            R.id.nav_favorites to FavoritesActivity::class, R.id.nav_games to GameMenuActivity::class,
            R.id.nav_submit to SubmitDetailsActivity::class).forEach { (item, screen) ->
            drawer.performIdentifierAction(item, 0)
            assertEquals(screen.java.name, opened(main))
        }
        val bottom = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        mapOf(R.id.nav_services to UnionActivity::class, R.id.nav_news to NewsListActivity::class,
            R.id.nav_menu to MenuActivity::class).forEach { (item, screen) ->
            bottom.selectedItemId = item
            assertEquals(screen.java.name, opened(main))
        }
    }

    @Test
    fun backClosesTheDrawerThenExitsOnASecondPressWithinTwoSeconds() {
        val main = home()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        drawer.openDrawer(GravityCompat.START, false)
        idle()
        // The first press with the drawer open only closes the drawer.
        main.onBackPressedDispatcher.onBackPressed()
        // Robolectric draws no frames: one frame after the close animation's time settles it
        idle(1000)
        drawer.computeScroll()
        idle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // No toast yet, so closing the drawer did not count as a first exit press.
        assertNull(ShadowToast.getTextOfLatestToast())

        main.onBackPressedDispatcher.onBackPressed()
        // With the drawer closed, a press only arms the exit and shows the toast.
        assertEquals("বের হতে আবার চাপুন", ShadowToast.getTextOfLatestToast())
        // MainActivity times the presses with System.currentTimeMillis, the wall clock here
        Thread.sleep(2100)
        // After 2.1 seconds the earlier press has expired, so this press only arms the exit again.
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
        // A second press within two seconds of the last finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
