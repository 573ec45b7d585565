package com.cyranix.sarishabari.domain.model

/**
 * Every field defaults to empty, so Firebase can build it from a stored record.
 */
data class NewsItem(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val source: String = "",
    val date: String = "",
    val imageUrl: String = ""
)
