/*
 * Tests the favourites feature of the shop list, the favourites screen and image loading. Tapping
 * the heart on a shop row adds the shop to FavoriteStorage, and a second tap removes it.
 * FavoritesActivity reads that storage to list, call and remove entries, so it sees what the shop
 * screen stored. A last test checks that three adapters show a placeholder when a row that was
 * loading a picture is rebound to an item without one.
 */
package com.cyranix.sarishabari.presentation.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.data.local.FavoriteStorage
import com.cyranix.sarishabari.data.local.entity.Favorite
import com.cyranix.sarishabari.domain.model.Representative
import com.cyranix.sarishabari.domain.model.Shop
import com.cyranix.sarishabari.presentation.ui.adapter.FavoritesAdapter
import com.cyranix.sarishabari.presentation.ui.adapter.RepresentativeAdapter
import com.cyranix.sarishabari.presentation.ui.adapter.ShopAdapter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// openWith, rows, text and clickFor come from DirectoryGroup2Test.kt.

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {

    /**
     * Two shops with ids s1 and s2 and phone numbers, which the favourites screen later lists and
     * dials.
     */
    private fun shops() = openWith(ShopListActivity::class.java, "shops",
        mapOf("id" to "s1", "name" to "Alpha", "type" to "Grocery", "phone" to "01711", "address" to "Station Road"),
        mapOf("id" to "s2", "name" to "Beta", "type" to "Tailor", "phone" to "01822", "address" to "Bazar Road"))

    private fun heart(activity: ShopListActivity, row: Int): Int {
        val button = rows(activity, R.id.shopRecyclerView)[row].findViewById<ImageButton>(R.id.btnFavorite)
        // The resource the heart drawable was created from tells the filled icon from the outlined
        // one.
        return shadowOf(button.drawable).createdFromResId
    }

    private fun tapHeart(activity: ShopListActivity, row: Int) {
        // The row is laid out again each time, so the next heart read sees the rebound icon.
        rows(activity, R.id.shopRecyclerView)[row].findViewById<View>(R.id.btnFavorite).performClick()
    }

    @Test
    fun heartStoresTheShopAndASecondTapRemovesIt() {
        val activity = shops()
        assertEquals(R.drawable.ic_heart_border, heart(activity, 0))
        tapHeart(activity, 0)
        // Storage holds the tapped shop's id and name.
        assertEquals(listOf("s1" to "Alpha"), FavoriteStorage.getAll(activity).map { it.id to it.name })
        // Only the tapped row turns filled.
        assertEquals(R.drawable.ic_heart to R.drawable.ic_heart_border, heart(activity, 0) to heart(activity, 1))
        tapHeart(activity, 0)
        assertEquals(emptyList<Any>(), FavoriteStorage.getAll(activity))
        assertEquals(R.drawable.ic_heart_border, heart(activity, 0))
    }

    @Test
    fun favoritesListsCallsAndRemovesUntilEmpty() {
        val shops = shops()
        tapHeart(shops, 0)
        tapHeart(shops, 1)
        // Built after both hearts were tapped, so it lists both stored shops.
        val activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val empty = activity.findViewById<View>(R.id.emptyState)
        var list = rows(activity, R.id.favoritesRecyclerView)
        assertEquals(listOf("Alpha", "Beta"), list.map { it.text(R.id.favoriteName) })
        // The category label comes from a string resource, and the address from the shop record.
        assertEquals(activity.getString(R.string.cat_shop) to "Station Road", list[0].text(R.id.favoriteCategory) to list[0].text(R.id.favoriteAddress))
        assertEquals(View.GONE, empty.visibility)

        val call = clickFor(activity, list[1].findViewById(R.id.btnFavoriteCall))!!
        assertEquals(Intent.ACTION_DIAL to "tel:01822", call.action to call.dataString)

        // Removing the first entry leaves only Beta. Removing the last one shows the empty-state
        // view and empties storage.
        list[0].findViewById<View>(R.id.btnRemoveFavorite).performClick()
        list = rows(activity, R.id.favoritesRecyclerView)
        assertEquals(listOf("Beta"), list.map { it.text(R.id.favoriteName) })
        list[0].findViewById<View>(R.id.btnRemoveFavorite).performClick()
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(emptyList<Any>(), FavoriteStorage.getAll(activity))
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun rowReboundToAnItemWithoutImageShowsItsPlaceholderNotTheLastPicture() {
        val app = RuntimeEnvironment.getApplication()
        // Writes an 8 by 8 PNG into the cache directory and uses its file Uri as the image url, so
        // a real picture loads without a network.
        val url = Uri.fromFile(File(app.cacheDir, "p.png").apply { outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }).toString()
        val myPlaces = android.R.drawable.ic_menu_myplaces
        // Each triple holds an adapter whose item 0 has the picture and item 1 has none, the image
        // view id, and the placeholder resource expected for item 1.
        val cases = listOf(Triple(FavoritesAdapter(listOf(Favorite(imageUrl = url), Favorite())) {}, R.id.favoriteImage, myPlaces),
            Triple(RepresentativeAdapter(listOf(Representative(imageUrl = url), Representative())), R.id.repImage, myPlaces),
            Triple(ShopAdapter(listOf(Shop(imageUrl = url), Shop()), emptySet(), { _, _ -> }, {}), R.id.shopImage, R.drawable.ic_tool_shop))
        // Per adapter: a row starts loading the picture and is rebound to an item without one;
        // a second row loads it to the end. Coil loads only into views in a window.
        val parent = FrameLayout(app).also { Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(it) }
        // For each adapter, the first holder is bound to item 0 and then straight to item 1, and
        // the second holder only to item 0. The pair is (rebound row, row left to load).
        val rows = cases.map { (a, id, _) ->
            val adapter = a as RecyclerView.Adapter<RecyclerView.ViewHolder>
            fun row(vararg items: Int) = adapter.createViewHolder(parent, 0).also { h -> parent.addView(h.itemView)
                items.forEach { adapter.bindViewHolder(h, it) } }.itemView.findViewById<ImageView>(id)
            row(0, 1) to row(0)
        }
        fun res(image: ImageView) = image.drawable?.let { shadowOf(it).createdFromResId }
        // True once every second row shows a drawable that is neither missing nor the placeholder,
        // meaning its picture has finished loading.
        fun loaded() = rows.zip(cases).all { (r, c) -> res(r.second) !in listOf(null, c.third) }
        // Loading happens off the main thread, so the test idles the looper and sleeps about 10
        // ms, up to 500 times.
        repeat(500) { if (!loaded()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertTrue(loaded())
        // The extra wait and idle give any late load for the rebound rows time to land before they
        // are checked.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        // Every rebound row must still show its own placeholder.
        assertEquals(cases.map { it.third }, rows.map { res(it.first) })
    }
}
