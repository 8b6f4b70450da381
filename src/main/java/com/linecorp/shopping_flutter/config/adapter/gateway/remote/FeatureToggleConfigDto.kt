/*
 * Serializable on/off flag read and written under the key enabled, unlike the local entry's
 * isEnabled key.
 */
package com.linecorp.shopping_flutter.config.adapter.gateway.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeatureToggleConfigDto(
    @SerialName("enabled")
    val isEnabled: Boolean,
)
