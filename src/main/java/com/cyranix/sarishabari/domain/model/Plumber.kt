/*
 * Seven string fields, each empty by default, so no constructor argument is required.
 */
package com.cyranix.sarishabari.domain.model

data class Plumber(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val phone: String = "",
    val address: String = "",
    val imageUrl: String = "",
    val locationUrl: String = ""
)
