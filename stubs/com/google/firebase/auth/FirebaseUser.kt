// Stand-in for firebase-auth, which cannot be had here: see FirebaseAuth.kt.
package com.google.firebase.auth

class FirebaseUser(val uid: String, val email: String?)
