package com.cyranix.sarishabari.presentation.ui

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.data.local.FavoriteStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// openWith, rows, text and clickFor come from DirectoryGroup2Test.kt.

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {

    private fun shops() = openWith(ShopListActivity::class.java, "shops",
        mapOf("id" to "s1", "name" to "Alpha", "type" to "Grocery", "phone" to "01711", "address" to "Station Road"),
        mapOf("id" to "s2", "name" to "Beta", "type" to "Tailor", "phone" to "01822", "address" to "Bazar Road"))

    private fun heart(activity: ShopListActivity, row: Int): Int {
        val button = rows(activity, R.id.shopRecyclerView)[row].findViewById<ImageButton>(R.id.btnFavorite)
        return shadowOf(button.drawable).createdFromResId
    }

    private fun tapHeart(activity: ShopListActivity, row: Int) {
        rows(activity, R.id.shopRecyclerView)[row].findViewById<View>(R.id.btnFavorite).performClick()
    }

    @Test
    fun heartStoresTheShopAndASecondTapRemovesIt() {
        val activity = shops()
        assertEquals(R.drawable.ic_heart_border, heart(activity, 0))
        tapHeart(activity, 0)
        assertEquals(listOf("s1" to "Alpha"), FavoriteStorage.getAll(activity).map { it.id to it.name })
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
        val activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val empty = activity.findViewById<View>(R.id.emptyState)
        var list = rows(activity, R.id.favoritesRecyclerView)
        assertEquals(listOf("Alpha", "Beta"), list.map { it.text(R.id.favoriteName) })
        assertEquals(activity.getString(R.string.cat_shop) to "Station Road", list[0].text(R.id.favoriteCategory) to list[0].text(R.id.favoriteAddress))
        assertEquals(View.GONE, empty.visibility)

        val call = clickFor(activity, list[1].findViewById(R.id.btnFavoriteCall))!!
        assertEquals(Intent.ACTION_DIAL to "tel:01822", call.action to call.dataString)

        list[0].findViewById<View>(R.id.btnRemoveFavorite).performClick()
        list = rows(activity, R.id.favoritesRecyclerView)
        assertEquals(listOf("Beta"), list.map { it.text(R.id.favoriteName) })
        list[0].findViewById<View>(R.id.btnRemoveFavorite).performClick()
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(emptyList<Any>(), FavoriteStorage.getAll(activity))
    }
}
