/*
 * Twelve string fields, all empty by default. The doctor list reads each database child into this
 * type and hides detail rows whose value is empty.
 */
package com.cyranix.sarishabari.domain.model

data class Doctor(
    val id: String = "",
    val name: String = "",
    val specialty: String = "",
    val hospital: String = "",
    val phone: String = "",
    val address: String = "",
    val imageUrl: String = "",
    val experience: String = "",
    val education: String = "",
    val availableTime: String = "",
    val fee: String = "",
    val locationUrl: String = ""
)
