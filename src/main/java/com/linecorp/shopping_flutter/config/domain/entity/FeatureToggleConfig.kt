/*
 * Holds one on/off flag, which is off unless a value is given.
 */
package com.linecorp.shopping_flutter.config.domain.entity

data class FeatureToggleConfig(
    val isEnabled: Boolean = false
)
