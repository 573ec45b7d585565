// Stand-in for firebase-database, which cannot be had here: see FirebaseDatabase.kt.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val data: Any?) {
    fun exists() = data != null

    /**
     * Children come in the map's own order, while Firebase orders them by key by default, so code
     * that depends on that order can behave differently here.
     */
    val children: Iterable<DataSnapshot>
        get() = (data as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    fun child(path: String): DataSnapshot {
        val keys = splitPath(path)
        return DataSnapshot(keys.lastOrNull() ?: key, keys.fold(data) { node, k -> (node as? Map<*, *>)?.get(k) })
    }

    fun <T> getValue(type: Class<T>): T? = convert(data, type)
}
