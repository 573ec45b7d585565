/*
 * Tourist spot record of plain strings, with a no-argument constructor from empty defaults.
 */
package com.cyranix.sarishabari.domain.model

data class Tourism(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val address: String = "",
    val imageUrl: String = "",
    val locationUrl: String = ""
)
