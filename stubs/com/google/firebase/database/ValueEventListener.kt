// Stand-in for firebase-database, which cannot be had here: see FirebaseDatabase.kt.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
