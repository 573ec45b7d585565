// Stand-in for firebase-database, which cannot be had here: see FirebaseDatabase.kt.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(private val path: List<String>) {
    val key: String? get() = path.lastOrNull()

    fun child(path: String) = DatabaseReference(this.path + splitPath(path))

    fun push() = DatabaseReference(path + LocalTree.pushKey())

    fun setValue(value: Any?): Task<Void> = LocalTree.write(mapOf(path to normalize(value)))

    // Keys may be paths ("board/4"); all of them are written before any listener hears of it.
    fun updateChildren(update: Map<String, Any?>): Task<Void> =
        LocalTree.write(update.entries.associate { (k, v) -> path + splitPath(k) to normalize(v) })

    fun removeValue() = setValue(null)

    fun get(): Task<DataSnapshot> = Tasks.forResult(LocalTree.snapshot(path))

    // Everything is local already.
    fun keepSynced(keep: Boolean) {}

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        LocalTree.listen(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = LocalTree.unlisten(path, listener)
}
