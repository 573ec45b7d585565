/*
 * Union record that holds its villages in one string, not a list.
 */
package com.cyranix.sarishabari.domain.model

data class UnionDetail(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val villages: String = ""
)
