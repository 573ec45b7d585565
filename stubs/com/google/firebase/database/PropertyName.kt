// Stand-in for firebase-database, which cannot be had here: see FirebaseDatabase.kt.
package com.google.firebase.database

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)
