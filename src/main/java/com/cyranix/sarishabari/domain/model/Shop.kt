/*
 * Holds one shop entry with the same fields as Restaurant, kept as a separate type.
 */
package com.cyranix.sarishabari.domain.model

/**
 * copy() can change single fields while the rest keep their values.
 */
data class Shop(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val phone: String = "",
    val address: String = "",
    val imageUrl: String = "",
    val locationUrl: String = ""
)
