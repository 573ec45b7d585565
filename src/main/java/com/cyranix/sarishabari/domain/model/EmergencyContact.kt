/*
 * Five string fields defaulting to empty, constructible without any arguments.
 */
package com.cyranix.sarishabari.domain.model

data class EmergencyContact(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val phone: String = "",
    val address: String = ""
)
