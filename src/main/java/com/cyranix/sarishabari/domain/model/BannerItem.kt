package com.cyranix.sarishabari.domain.model

/**
 * A stored banner carries imageUrl; the built-in welcome banner carries a drawable in imageRes.
 */
data class BannerItem(
    val id: String = "",
    val imageUrl: String = "",
    val imageRes: Int = 0,
    val title: String = ""
)
