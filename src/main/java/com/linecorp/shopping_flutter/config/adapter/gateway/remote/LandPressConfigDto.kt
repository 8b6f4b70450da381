/*
 * Serializable config with an optional toggle under the key shopping_note; when that key is
 * missing, the field decodes to null.
 */
package com.linecorp.shopping_flutter.config.adapter.gateway.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LandPressConfigDto(
    @SerialName("shopping_note")
    val shoppingNoteConfigDto: FeatureToggleConfigDto? = null,
)
