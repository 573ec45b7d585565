/*
 * Five string fields, all defaulting to empty, allowing no-argument construction.
 */
package com.cyranix.sarishabari.domain.model

data class BloodDonor(
    val id: String = "",
    val name: String = "",
    val bloodGroup: String = "",
    val address: String = "",
    val lastDonation: String = ""
)
