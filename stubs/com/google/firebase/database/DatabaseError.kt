// Stand-in for firebase-database, which cannot be had here: the local tree never cancels a
// listener, so nothing makes one of these.
package com.google.firebase.database

class DatabaseError(val message: String)
