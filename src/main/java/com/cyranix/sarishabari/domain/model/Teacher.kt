/*
 * Holds one teacher's profile as plain strings, mapped to Firebase Realtime Database keys.
 */
package com.cyranix.sarishabari.domain.model

import com.google.firebase.database.PropertyName

data class Teacher(
    val id: String = "",
    val name: String = "",
    val subject: String = "",
    @field:PropertyName("institute") val institute: String = "",
    @field:PropertyName("designation") val designation: String = "",
    val phone: String = "",
    val address: String = "",
    val imageUrl: String = "",
    val experience: String = "",
    val education: String = "",
    val availableTime: String = "",
    val fee: String = "",
    val locationUrl: String = ""
)
