/*
 * Domain settings holding only the shopping note feature toggle.
 */
package com.linecorp.shopping_flutter.config.domain.entity

data class LandPressConfig(
    val shoppingNoteConfig: FeatureToggleConfig
)
