/*
 * Keeps Favorite records as one JSON string in private preferences. Every change reads the whole
 * list, edits it in memory and writes all of it back, keyed by id.
 */
package com.cyranix.sarishabari.data.local

import android.content.Context
import com.cyranix.sarishabari.data.local.entity.Favorite
import org.json.JSONArray
import org.json.JSONObject

/**
 * Favourites kept on the device: one JSON array in SharedPreferences, in the order they were added.
 */
object FavoriteStorage {

    private const val PREFS = "favorites"
    private const val KEY = "items"

    fun getAll(context: Context): List<Favorite> {
        // When nothing is stored yet, the "[]" fallback gives an empty list. A malformed stored
        // string makes the JSONArray constructor throw.
        val array = JSONArray(prefs(context).getString(KEY, "[]"))
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            // optString returns an empty string for a missing key, so partial entries still load,
            // with empty fields.
            Favorite(
                o.optString("id"), o.optString("name"), o.optString("category"),
                o.optString("address"), o.optString("phone"), o.optString("imageUrl")
            )
        }
    }

    fun ids(context: Context): Set<String> = getAll(context).map { it.id }.toSet()

    fun add(context: Context, favorite: Favorite) {
        // Any entry with the same id is dropped first, so re-adding a favourite moves it to the
        // end instead of duplicating it.
        save(context, getAll(context).filter { it.id != favorite.id } + favorite)
    }

    fun remove(context: Context, id: String) {
        save(context, getAll(context).filter { it.id != id })
    }

    private fun save(context: Context, list: List<Favorite>) {
        val array = JSONArray()
        for (f in list) {
            array.put(
                JSONObject().put("id", f.id).put("name", f.name).put("category", f.category)
                    .put("address", f.address).put("phone", f.phone).put("imageUrl", f.imageUrl)
            )
        }
        // apply saves in the background, but the in-memory preferences change at once, so a getAll
        // right after already sees the change.
        prefs(context).edit().putString(KEY, array.toString()).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
