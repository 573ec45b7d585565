/*
 * Holds one school entry; established is a String, not a date type, so any text fits.
 */
package com.cyranix.sarishabari.domain.model

/**
 * All defaults are empty strings, so an unset field is never null.
 */
data class School(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val established: String = "",
    val phone: String = "",
    val address: String = "",
    val imageUrl: String = "",
    val locationUrl: String = ""
)
