// Stand-in for firebase-database, which cannot be had here: the tree behind FirebaseDatabase.
// When the system property firebase.database.file names a JSON file, the tree is loaded from it
// at first use and written back after each change.
package com.google.firebase.database

import android.app.ActivityThread
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Random
import java.util.TreeMap

// Firebase's child order: integer keys first, by value, then the others as strings.
private val KEY_ORDER = Comparator<String> { a, b ->
    val x = a.toIntOrNull()
    val y = b.toIntOrNull()
    when {
        x != null && y != null -> x.compareTo(y).takeIf { it != 0 } ?: a.compareTo(b)
        x != null -> -1
        y != null -> 1
        else -> a.compareTo(b)
    }
}

private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"

internal fun splitPath(path: String) = path.split('/').filter { it.isNotEmpty() }

private fun node(entries: Map<*, *>) =
    TreeMap<String, Any?>(KEY_ORDER).apply { entries.forEach { (k, v) -> normalize(v)?.let { put(k.toString(), it) } } }
        .ifEmpty { null }

/** A written value as the tree holds it: String, Boolean, Long, Double or a map; null or an empty map is absent. */
internal fun normalize(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is String, is Boolean, is Long, is Double -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Number -> value.toDouble()
    is Map<*, *> -> node(value)
    is List<*> -> node(value.withIndex().associate { (i, v) -> i to v })
    is JSONObject -> node(value.keys().asSequence().associateWith { value.get(it) })
    is JSONArray -> node((0 until value.length()).associateWith { value.get(it) })
    else -> node(fields(value.javaClass).mapValues { (_, field) -> field.get(value) })
}

// An object's fields by stored name (@PropertyName or the field's own name).
private fun fields(type: Class<*>): Map<String, Field> =
    type.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .associateBy { it.getAnnotation(PropertyName::class.java)?.value ?: it.name }
        .onEach { it.value.isAccessible = true }

/** A stored value read as [type]; a map fills a new object's fields by name, the others keep their defaults. */
@Suppress("UNCHECKED_CAST")
internal fun <T> convert(value: Any?, type: Class<T>): T? = when {
    value == null -> null
    type == String::class.java -> value.takeIf { it !is Map<*, *> }?.toString()
    type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as? Boolean
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as? Number)?.toInt()
    type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as? Number)?.toLong()
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as? Number)?.toDouble()
    type.isInstance(value) -> value
    value is Map<*, *> -> type.getDeclaredConstructor().newInstance().also { obj ->
        fields(type).forEach { (name, field) -> convert(value[name], field.type)?.let { field.set(obj, it) } }
    }
    else -> null
} as T?

internal object LocalTree {
    private class Listening(val path: List<String>, val listener: ValueEventListener, val app: Any?)

    private val file = System.getProperty("firebase.database.file")?.ifEmpty { null }?.let(::File)
    // Maps are replaced on the way down to a write, never changed, so a snapshot keeps its data.
    private var root: Any? = file?.takeIf { it.exists() }?.let { normalize(JSONObject(it.readText())) }
    private val listening = mutableListOf<Listening>()
    private var lastTime = 0L
    private var count = 0L
    private val random = Random()

    fun snapshot(path: List<String>) =
        DataSnapshot(path.lastOrNull(), path.fold(root) { node, k -> (node as? Map<*, *>)?.get(k) })

    fun write(values: Map<List<String>, Any?>): Task<Void> {
        for ((path, value) in values) root = put(root, path, 0, value)
        file?.writeText(((root as? Map<*, *>)?.let(::toJson) ?: JSONObject()).toString(2))
        dropStale()
        listening.filter { l -> values.keys.any { isPrefix(it, l.path) || isPrefix(l.path, it) } }.forEach(::post)
        return Tasks.forResult(null)
    }

    fun listen(path: List<String>, listener: ValueEventListener) {
        dropStale()
        Listening(path, listener, ActivityThread.currentApplication()).also { listening += it; post(it) }
    }

    fun unlisten(path: List<String>, listener: ValueEventListener) {
        listening.removeAll { it.path == path && it.listener === listener }
    }

    // A new, unique key that sorts after every earlier one: 8 characters of time, 4 of a counter
    // within the same millisecond, 8 random.
    @Synchronized
    fun pushKey(): String {
        val now = System.currentTimeMillis()
        if (now > lastTime) { lastTime = now; count = 0 } else count++
        return encode(lastTime, 8) + encode(count, 4) + (1..8).map { PUSH_CHARS[random.nextInt(64)] }.joinToString("")
    }

    private fun encode(n: Long, digits: Int) =
        (digits - 1 downTo 0).map { PUSH_CHARS[((n shr (6 * it)) and 63).toInt()] }.joinToString("")

    private fun put(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
        if (i == path.size) return value
        val map = TreeMap<String, Any?>(KEY_ORDER)
        (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v }
        val child = put(map[path[i]], path, i + 1, value)
        if (child == null) map.remove(path[i]) else map[path[i]] = child
        return map.ifEmpty { null }
    }

    private fun toJson(map: Map<*, *>): JSONObject =
        JSONObject().apply { map.forEach { (k, v) -> put(k as String, if (v is Map<*, *>) toJson(v) else v) } }

    private fun isPrefix(a: List<String>, b: List<String>) = a.size <= b.size && b.subList(0, a.size) == a

    // Listeners belong to the app that added them; under Robolectric each test has a new app
    // while this tree lives on, so an earlier test's screens hear nothing more.
    private fun dropStale() {
        val app = ActivityThread.currentApplication()
        listening.removeAll { it.app !== app }
    }

    // Delivered on the main thread, unless the listener was removed in the meantime.
    private fun post(l: Listening) {
        val snapshot = snapshot(l.path)
        Handler(Looper.getMainLooper()).post { if (l in listening) l.listener.onDataChange(snapshot) }
    }
}
