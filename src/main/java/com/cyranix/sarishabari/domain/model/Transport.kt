/*
 * Transport service record where type is free text, and every value defaults to empty.
 */
package com.cyranix.sarishabari.domain.model

data class Transport(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val phone: String = "",
    val address: String = "",
    val imageUrl: String = "",
    val locationUrl: String = ""
)
