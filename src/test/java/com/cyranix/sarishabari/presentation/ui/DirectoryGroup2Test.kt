/*
 * Drives the directory list screens under Robolectric against the Firebase Realtime Database. Each
 * test seeds records, lays out the screen's RecyclerView by hand, and checks its rows, search,
 * detail dialog and the intents its buttons start. The top-level helpers are also used by other
 * test files in this package: openWith seeds data and builds a screen, rows forces a layout so
 * child views exist, and clickFor returns the intent a click started. The main looper is idled
 * after every write and setup so that database callbacks run before assertions. A parameterized
 * class covers six screens that share one pattern, and a second class covers pharmacies, history
 * and culture.
 */
package com.cyranix.sarishabari.presentation.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyranix.sarishabari.R
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// The helpers below are shared by the list tests of this package.
private fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Stores two records under [node] (keys a, b) and opens [cls]. */
internal fun <T : Activity> openWith(cls: Class<T>, node: String, a: Map<String, String>, b: Map<String, String>): T {
    // Clears the whole database first, so records left by an earlier test or screen cannot appear
    // in this one's list.
    FirebaseDatabase.getInstance().reference.removeValue()
    // Both records go in one write as children a and b. The list assertions in these tests expect
    // a's record first, then b's.
    FirebaseDatabase.getInstance().getReference(node).setValue(mapOf("a" to a, "b" to b))
    // Runs the work the write posted to the main looper before the screen is built.
    idle()
    // setup drives the activity through create, start, resume and visible. The second idle lets
    // the screen's database listener deliver the seeded records.
    return Robolectric.buildActivity(cls).setup().get().also { idle() }
}

/** The laid-out rows of the list. */
internal fun rows(activity: Activity, listId: Int): List<View> {
    val list = activity.findViewById<RecyclerView>(listId)
    // RecyclerView makes no child views until it is measured and laid out. A fixed 1080 by 4000
    // pixel size leaves room for the handful of rows these tests seed, so childCount matches the
    // items shown.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    // Returns only attached children, in layout order. A row that fell below the 4000-pixel height
    // would be missing from the result.
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/**
 * Fails with an exception if the view holds no TextView with that id, so a wrong id fails the test
 * instead of passing.
 */
internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Opens [cls], closes it and stores one more record under [node]: the closed screen's list must not change. */
internal fun assertStopsListeningOnceClosed(cls: Class<out Activity>, node: String, listId: Int) {
    // Does not seed data itself: it reads whatever is already stored under node, so the starting
    // count may be zero or whatever an earlier openWith left.
    val screen = Robolectric.buildActivity(cls).setup().also { idle() }
    val list = screen.get().findViewById<RecyclerView>(listId)
    // The count is taken before closing. The same adapter object is read again after the new
    // write.
    val count = list.adapter!!.itemCount
    // Walks the lifecycle down to destroyed in order, the path along which a screen would detach
    // its database listener.
    screen.pause().stop().destroy()
    // Key z is new, so a screen still listening would gain an item; for example, 2 items would
    // become 3.
    FirebaseDatabase.getInstance().getReference("$node/z").setValue(mapOf("name" to "Gamma", "title" to "Gamma"))
    idle()
    assertEquals(count, list.adapter!!.itemCount)
}

/**
 * Returns null when the click started no activity. The tests use this to check that a call button
 * without a phone number starts nothing.
 */
internal fun clickFor(activity: Activity, view: View): Intent? {
    view.performClick()
    idle()
    // nextStartedActivity removes the intent it returns, so each call sees only the intent from
    // its own click.
    return shadowOf(activity).nextStartedActivity
}

/** Directories whose list, search and detail dialog follow the same path. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class DirectoryGroup2Test(
    private val cls: Class<out Activity>, private val node: String, private val listId: Int,
    private val second: String, // the field shown next to the name: type, or tourism's description
    private val rowIds: List<Int>, private val dialogIds: List<Int>, private val hasPhone: Boolean
) {
    /**
     * Each array follows the constructor order: screen, database node, list id, name of the second
     * field, row ids (name, second field, address), dialog ids (name, second field), and whether a
     * phone section exists. A row id of 0 marks a row that does not show the second field, and the
     * node name labels each run.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
        fun cases() = listOf(
            arrayOf(BankListActivity::class.java, "banks", R.id.bankRecyclerView, "type",
                listOf(R.id.bankName, R.id.bankType, R.id.bankAddress), listOf(R.id.dialogBankName, R.id.dialogBankType), true),
            arrayOf(LawyerListActivity::class.java, "lawyers", R.id.lawyerRecyclerView, "type",
                listOf(R.id.lawyerName, R.id.lawyerType, R.id.lawyerAddress), listOf(R.id.dialogLawyerName, R.id.dialogLawyerType), true),
            arrayOf(ElectronicsListActivity::class.java, "electronics", R.id.electronicsRecyclerView, "type",
                listOf(R.id.electronicsName, R.id.electronicsType, R.id.electronicsAddress), listOf(R.id.dialogElectronicsName, R.id.dialogElectronicsType), true),
            arrayOf(PlumberListActivity::class.java, "plumbers", R.id.plumberRecyclerView, "type",
                listOf(R.id.plumberName, R.id.plumberType, R.id.plumberAddress), listOf(R.id.dialogPlumberName, R.id.dialogPlumberType), true),
            arrayOf(MechanicListActivity::class.java, "mechanics", R.id.mechanicRecyclerView, "type",
                listOf(R.id.mechanicName, R.id.mechanicType, R.id.mechanicAddress), listOf(R.id.dialogMechanicName, R.id.dialogMechanicType), true),
            arrayOf(TourismListActivity::class.java, "tourism", R.id.tourismRecyclerView, "description",
                listOf(R.id.tourismName, 0, R.id.tourismAddress), listOf(R.id.dialogTourismName, R.id.dialogDescription), false)
        )
    }

    /**
     * Set before each test by open.
     */
    private lateinit var activity: Activity

    @Before
    fun open() {
        // Alpha has a phone and a locationUrl, while Beta has neither, so the dialog checks cover
        // both paths.
        activity = openWith(cls, node,
            mapOf("name" to "Alpha", second to "Kind one", "phone" to "01711", "address" to "Station Road", "locationUrl" to "https://maps.example/a"),
            mapOf("name" to "Beta", second to "Kind two", "address" to "Bazar Road"))
    }

    @Test
    fun closedScreenStopsListening() = assertStopsListeningOnceClosed(cls, node, listId)

    @Test
    fun listsSearchesAndOpensDetails() {
        val list = rows(activity, listId)
        val first = list[0]
        assertEquals(listOf("Alpha", "Beta"), list.map { it.text(rowIds[0]) })
        assertEquals("Station Road", first.text(rowIds[2]))
        // Tourism's row has 0 in this slot, so its row description is not checked.
        if (rowIds[1] != 0) assertEquals("Kind one", first.text(rowIds[1]))

        // the second field is searched as well as the name
        val search = activity.findViewById<EditText>(R.id.searchEditText)
        // "kind TWO" matches only Beta's "Kind two", which shows the filter ignores case and
        // searches the second field, not just the name.
        search.setText("kind TWO")
        assertEquals(listOf("Beta"), rows(activity, listId).map { it.text(rowIds[0]) })
        // Clearing the text brings back both rows.
        search.setText("")
        assertEquals(2, rows(activity, listId).size)

        // Rows are laid out again first, so the click lands on a view bound after the filter was
        // cleared.
        rows(activity, listId)[0].performClick()
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals("Alpha", dialog.findViewById<TextView>(dialogIds[0]).text.toString())
        assertEquals("Kind one", dialog.findViewById<TextView>(dialogIds[1]).text.toString())
        assertEquals("Station Road", dialog.findViewById<TextView>(R.id.dialogAddress).text.toString())
        if (hasPhone) {
            assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.phoneSection).visibility)
            assertEquals("01711", dialog.findViewById<TextView>(R.id.dialogPhone).text.toString())
            // ACTION_DIAL opens the dialer with the number filled in instead of placing the call.
            val call = clickFor(activity, dialog.findViewById(R.id.dialogBtnCall))!!
            assertEquals(Intent.ACTION_DIAL to "tel:01711", call.action to call.dataString)
        }
        // A stored locationUrl becomes the map intent's data unchanged.
        assertEquals("https://maps.example/a", clickFor(activity, dialog.findViewById(R.id.dialogBtnMap))!!.dataString)

        rows(activity, listId)[1].performClick()
        dialog = ShadowDialog.getLatestDialog()
        // With no locationUrl, the address is encoded into a geo query: "Bazar Road" becomes
        // q=Bazar%20Road.
        assertEquals("geo:0,0?q=Bazar%20Road", clickFor(activity, dialog.findViewById(R.id.dialogBtnMap))!!.dataString)
        if (hasPhone) {
            // With no phone, the section is hidden. Its call button is still clicked here, and it
            // must start no activity, only show a toast.
            assertEquals(View.GONE, dialog.findViewById<View>(R.id.phoneSection).visibility)
            assertNull(clickFor(activity, dialog.findViewById(R.id.dialogBtnCall)))
            assertEquals("ফোন নম্বর নেই", ShadowToast.getTextOfLatestToast())
        }
    }
}

/** Screens without search: pharmacies (call and map on the row), history and culture (title and content). */
@RunWith(RobolectricTestRunner::class)
class DirectoryGroup2OtherTest {

    @Test
    fun pharmacyRowsCallAndMap() {
        // Pharmacy rows show an owner and carry call and map buttons on the row itself instead of
        // in a dialog. The first record has a phone but no map link, and the second has the
        // reverse.
        val activity = openWith(PharmacyListActivity::class.java, "pharmacies",
            mapOf("name" to "Alpha", "owner" to "Karim", "phone" to "01711", "address" to "Station Road"),
            mapOf("name" to "Beta", "owner" to "Rahim", "address" to "Bazar Road", "locationUrl" to "https://maps.example/b"))
        // Destructures the first two laid-out rows.
        val (a, b) = rows(activity, R.id.pharmacyRecyclerView)
        assertEquals(listOf("Alpha", "Karim", "Station Road"), listOf(a.text(R.id.pharmacyName), a.text(R.id.pharmacyOwner), a.text(R.id.pharmacyAddress)))
        assertEquals("tel:01711", clickFor(activity, a.findViewById(R.id.btnCall))!!.dataString)
        // Alpha has no locationUrl, so its map falls back to a geo query built from its address.
        assertEquals("geo:0,0?q=Station%20Road", clickFor(activity, a.findViewById(R.id.btnMap))!!.dataString)
        assertNull(clickFor(activity, b.findViewById(R.id.btnCall)))
        assertEquals("ফোন নম্বর নেই", ShadowToast.getTextOfLatestToast())
        assertEquals("https://maps.example/b", clickFor(activity, b.findViewById(R.id.btnMap))!!.dataString)
    }

    @Test
    fun closedScreensStopListening() {
        // Each call builds, measures and destroys its own screen, one after another.
        assertStopsListeningOnceClosed(PharmacyListActivity::class.java, "pharmacies", R.id.pharmacyRecyclerView)
        assertStopsListeningOnceClosed(HistoryListActivity::class.java, "history", R.id.historyRecyclerView)
        assertStopsListeningOnceClosed(CultureListActivity::class.java, "culture", R.id.cultureRecyclerView)
    }

    @Test
    fun historyAndCultureOpenTheirStory() {
        // Each triple holds the screen, the node, and the ids for the list, the row title, the
        // dialog title and the dialog content.
        for ((cls, node, ids) in listOf(
            Triple(HistoryListActivity::class.java, "history", listOf(R.id.historyRecyclerView, R.id.historyTitle, R.id.dialogHistoryTitle, R.id.dialogHistoryContent)),
            Triple(CultureListActivity::class.java, "culture", listOf(R.id.cultureRecyclerView, R.id.cultureTitle, R.id.dialogCultureTitle, R.id.dialogCultureContent)))) {
            // These records use title and content instead of name.
            val activity = openWith(cls, node, mapOf("title" to "Alpha", "content" to "First story"), mapOf("title" to "Beta", "content" to "Second story"))
            val list = rows(activity, ids[0])
            assertEquals(listOf("Alpha", "Beta"), list.map { it.text(ids[1]) })
            // Only history rows carry a snippet view, and it shows the record's content.
            if (node == "history") assertEquals("First story", list[0].text(R.id.historySnippet))
            list[1].performClick()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("Beta" to "Second story", dialog.findViewById<TextView>(ids[2]).text.toString() to dialog.findViewById<TextView>(ids[3]).text.toString())
            // The dialog's close button must dismiss it.
            dialog.findViewById<View>(R.id.btnClose).performClick()
            assertEquals(false, dialog.isShowing)
        }
    }
}
