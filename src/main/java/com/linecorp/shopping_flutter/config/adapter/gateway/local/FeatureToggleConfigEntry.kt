/*
 * Serializable holder of a single on/off flag, serialized under its property name isEnabled.
 */
package com.linecorp.shopping_flutter.config.adapter.gateway.local

import kotlinx.serialization.Serializable

@Serializable
internal data class FeatureToggleConfigEntry(
    val isEnabled: Boolean,
)
