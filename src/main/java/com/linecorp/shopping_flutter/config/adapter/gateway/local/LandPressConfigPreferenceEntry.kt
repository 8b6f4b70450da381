/*
 * Serializable wrapper holding an optional toggle entry under the key shopping_note_config; when
 * that key is absent, the entry decodes to null.
 */
package com.linecorp.shopping_flutter.config.adapter.gateway.local

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LandPressConfigPreferenceEntry(
    @SerialName("shopping_note_config")
    val shoppingNoteConfig: FeatureToggleConfigEntry? = null,
)
