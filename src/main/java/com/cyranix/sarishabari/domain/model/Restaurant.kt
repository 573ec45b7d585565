/*
 * Holds one restaurant entry as strings, with separate image and location URLs.
 */
package com.cyranix.sarishabari.domain.model

/**
 * Data class equality compares all seven fields, id included.
 */
data class Restaurant(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val phone: String = "",
    val address: String = "",
    val imageUrl: String = "",
    val locationUrl: String = ""
)
