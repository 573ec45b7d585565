/*
 * Checks the union and news screens against the database. Union tiles open the detail screen with
 * their id. Detail screens show the stored description and villages, fall back to fixed texts when
 * the node is absent, and list only representatives whose area matches. The Satpoa screen starts
 * from its bundled string and then shows stored data. Closed screens ignore later writes. News
 * rows bind stored items and pass them on to the detail screen. Each test clears the database root
 * first.
 */
package com.cyranix.sarishabari

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyranix.sarishabari.domain.model.NewsItem
import com.cyranix.sarishabari.domain.model.Representative
import com.cyranix.sarishabari.presentation.ui.NewsDetailActivity
import com.cyranix.sarishabari.presentation.ui.NewsListActivity
import com.cyranix.sarishabari.presentation.ui.SatpoaActivity
import com.cyranix.sarishabari.presentation.ui.UnionActivity
import com.cyranix.sarishabari.presentation.ui.UnionDetailActivity
import com.cyranix.sarishabari.presentation.ui.assertStopsListeningOnceClosed
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private fun idle() = shadowOf(Looper.getMainLooper()).idle()
private fun db(path: String) = FirebaseDatabase.getInstance().getReference(path)
/**
 * Matching helpers for Activity and View receivers, so screens and list rows are read the same
 * way.
 */
private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class UnionAndNewsTest {
    @Before
    fun reset() {
        FirebaseDatabase.getInstance().reference.removeValue()
        idle()
    }

    // A null intent gives the activity its default intent. The idle after setup lets database
    // listeners deliver their first data before the activity is returned.
    private fun <T : Activity> open(screen: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(screen, intent).setup().get().also { idle() }

    // The union id is also passed as its name, because only the id affects what these tests check.
    private fun detail(unionId: String) =
        open(UnionDetailActivity::class.java, Intent().putExtra("UNION_ID", unionId).putExtra("UNION_NAME", unionId))

    @Test
    fun eachUnionTileOpensItsDetail() {
        val unions = open(UnionActivity::class.java)
        val tiles = unions.findViewById<RecyclerView>(R.id.unionRecyclerView)
        // The adapter position of each tile must match its place in this list.
        listOf("satpoa", "pogoldigha", "doyail", "aona", "pingna", "bhatara", "kamrabad", "mahadan", "pourosova")
            .forEachIndexed { i, id ->
                bound(tiles, i).performClick()
                val intent = shadowOf(unions).nextStartedActivity
                assertEquals(UnionDetailActivity::class.java.name, intent.component?.className)
                assertEquals(id, intent.getStringExtra("UNION_ID"))
            }
    }

    @Test
    fun detailShowsStoredTextsAndOnlyThatAreasRepresentatives() {
        // r1's area names doyail's union and r2's names another union, so the filter must keep
        // exactly one of them.
        db("unions/doyail").setValue(mapOf("description" to "নদীর পাড়ের ইউনিয়ন", "villages" to "ক, খ"))
        db("representatives").setValue(mapOf(
            "r1" to Representative(id = "r1", name = "করিম", area = "ডোয়াইল ইউনিয়ন"),
            "r2" to Representative(id = "r2", name = "জলিল", area = "আওনা ইউনিয়ন")))
        idle()
        val doyail = detail("doyail")
        assertEquals(listOf("নদীর পাড়ের ইউনিয়ন", "ক, খ"), listOf(doyail.text(R.id.descriptionTv), doyail.text(R.id.villagesTv)))
        val reps = doyail.findViewById<RecyclerView>(R.id.representativesRecyclerView)
        assertEquals(1, reps.adapter!!.itemCount)
        assertEquals("করিম", bound(reps, 0).text(R.id.repName))
        assertEquals(View.VISIBLE, doyail.findViewById<View>(R.id.repsTitleTv).visibility)

        val mahadan = detail("mahadan")
        // mahadan has no stored node, so both fields show their fallback texts, the list is empty
        // and the title is hidden.
        assertEquals(listOf("তথ্য এখনো যোগ করা হয়নি।", "তালিকা এখনো যোগ করা হয়নি।"), listOf(mahadan.text(R.id.descriptionTv), mahadan.text(R.id.villagesTv)))
        assertEquals(0, mahadan.findViewById<RecyclerView>(R.id.representativesRecyclerView).adapter!!.itemCount)
        assertEquals(View.GONE, mahadan.findViewById<View>(R.id.repsTitleTv).visibility)
    }

    @Test
    fun satpoaShowsItsStringsThenTheStoredDetails() {
        val satpoa = open(SatpoaActivity::class.java)
        // Before any write, the description comes from the string resource.
        assertEquals(satpoa.getString(R.string.satpoa_description), satpoa.text(R.id.descriptionTv))
        // A write made after the screen has opened must reach it, which shows the screen keeps
        // listening rather than reading once.
        db("unions/satpoa").setValue(mapOf("description" to "নতুন বর্ণনা", "villages" to "গ, ঘ"))
        idle()
        assertEquals(listOf("নতুন বর্ণনা", "গ, ঘ"), listOf(satpoa.text(R.id.descriptionTv), satpoa.text(R.id.villagesTv)))
    }

    @Test
    fun closedUnionScreensStopHearingTheDatabase() {
        val screens = listOf(Robolectric.buildActivity(UnionDetailActivity::class.java, Intent().putExtra("UNION_ID", "doyail")),
            Robolectric.buildActivity(SatpoaActivity::class.java)).map { it.setup() }
        idle()
        // Full teardown through pause, stop and destroy, so any listener removal on the way can
        // take effect.
        screens.forEach { it.pause().stop().destroy() }
        val union = mapOf("description" to "নতুন", "villages" to "গ")
        db("unions").setValue(mapOf("doyail" to union, "satpoa" to union))
        // r1 matches doyail's area. r2's area is given as an escaped string and is meant for the
        // Satpoa screen.
        db("representatives").setValue(mapOf("r1" to Representative(area = "ডোয়াইল ইউনিয়ন"),
            "r2" to Representative(area = "\u09b8\u09be\u09a4\u09aa\u09cb\u09df\u09be \u0987\u0989\u09a8\u09bf\u09df\u09a8")))
        idle()
        val (detail, satpoa) = screens.map { it.get() }
        // Both screens must still show what they had before closing: the fallback or bundled
        // description and no representatives.
        assertEquals(listOf("তথ্য এখনো যোগ করা হয়নি।" to 0, satpoa.getString(R.string.satpoa_description) to 0),
            listOf(detail, satpoa).map { it.text(R.id.descriptionTv) to it.findViewById<RecyclerView>(R.id.representativesRecyclerView).adapter!!.itemCount })
    }

    @Test
    fun closedNewsScreenStopsListening() = assertStopsListeningOnceClosed(NewsListActivity::class.java, "news", R.id.newsRecyclerView)

    @Test
    fun storedNewsAreListedAndOpenTheirDetail() {
        // n2 passes only an id and a title, leaving the other fields at their defaults.
        db("news").setValue(mapOf(
            "n1" to NewsItem("n1", "বন্যা", "নদীর পানি বাড়ছে", "স্থানীয় সংবাদ", "১ জুন", "https://example.bd/n1.jpg"),
            "n2" to NewsItem("n2", "মেলা")))
        idle()
        val list = open(NewsListActivity::class.java)
        // The progress bar must be hidden once the data has loaded.
        assertEquals(View.GONE, list.findViewById<View>(R.id.progressBar).visibility)
        val rows = list.findViewById<RecyclerView>(R.id.newsRecyclerView)
        // Rows are expected in the order n1, then n2.
        assertEquals(listOf("বন্যা", "মেলা"), (0..1).map { bound(rows, it).text(R.id.newsTitle) })

        bound(rows, 0).performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(NewsDetailActivity::class.java.name, intent.component?.className)
        // The image URL is passed to the detail screen as an extra.
        assertEquals("https://example.bd/n1.jpg", intent.getStringExtra("EXTRA_IMAGE_URL"))
        // The detail screen is built from the very intent the list started.
        val detail = open(NewsDetailActivity::class.java, intent)
        assertEquals(listOf("বন্যা", "নদীর পানি বাড়ছে", "স্থানীয় সংবাদ", "১ জুন"),
            listOf(R.id.detailTitle, R.id.detailDescription, R.id.detailSource, R.id.detailDate).map { detail.text(it) })
    }
}
