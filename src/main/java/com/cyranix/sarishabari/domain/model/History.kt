/*
 * Four string fields, each defaulting to empty, for no-argument construction.
 */
package com.cyranix.sarishabari.domain.model

data class History(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val imageUrl: String = ""
)
