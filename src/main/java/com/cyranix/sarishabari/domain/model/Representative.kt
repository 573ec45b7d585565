/*
 * Holds one representative's listing details as plain strings, every field defaulting to empty.
 */
package com.cyranix.sarishabari.domain.model

/**
 * Because every parameter has a default, Kotlin also generates a no-argument constructor.
 */
data class Representative(
    val id: String = "",
    val name: String = "",
    val designation: String = "",
    val area: String = "",
    val phone: String = "",
    val address: String = "",
    val imageUrl: String = ""
)
