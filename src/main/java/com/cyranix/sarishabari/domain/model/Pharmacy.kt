/*
 * Six empty-default string fields; unlike its neighbours it has owner and no imageUrl.
 */
package com.cyranix.sarishabari.domain.model

data class Pharmacy(
    val id: String = "",
    val name: String = "",
    val owner: String = "",
    val phone: String = "",
    val address: String = "",
    val locationUrl: String = ""
)
