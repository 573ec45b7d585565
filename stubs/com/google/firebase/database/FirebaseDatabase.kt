// Stand-in for firebase-database, which cannot be had here (not served): a local database, one
// in-memory JSON-like tree per process (LocalTree.kt).
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    val reference: DatabaseReference get() = DatabaseReference(emptyList())

    fun getReference(path: String) = reference.child(path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic fun getInstance() = instance
    }
}
