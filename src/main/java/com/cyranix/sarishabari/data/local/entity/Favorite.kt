/*
 * Plain record for one saved favourite; every field defaults to an empty string.
 */
package com.cyranix.sarishabari.data.local.entity

data class Favorite(
    val id: String = "",
    val name: String = "",
    val category: String = "",
    val address: String = "",
    val phone: String = "",
    val imageUrl: String = ""
)
