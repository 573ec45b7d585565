package com.cyranix.sarishabari.domain.model

/**
 * One onboarding page: a local drawable with its title and text.
 */
data class OnboardingItem(
    val imageRes: Int,
    val title: String,
    val description: String
)
