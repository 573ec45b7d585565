/*
 * Tool entry with a title and category, and no default values.
 */
package com.cyranix.sarishabari.domain.model

data class ToolItem(
    val id: Int,
    val title: String,
    val iconResId: Int,
    val category: String
)
