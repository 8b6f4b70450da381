/*
 * Turns the downloaded land-press config into the shopping-note feature toggle. It caches the
 * result in preferences as JSON so that a later failed download can reuse it.
 */
package com.linecorp.shopping_flutter.config.adapter.gateway

import com.linecorp.shopping_flutter.config.adapter.gateway.local.FeatureToggleConfigEntry
import com.linecorp.shopping_flutter.config.adapter.gateway.local.LandPressConfigPreferenceEntry
import com.linecorp.shopping_flutter.config.domain.entity.FeatureToggleConfig
import com.linecorp.shopping_flutter.config.domain.entity.LandPressConfig
import com.linecorp.shopping_flutter.config.framework.api.LandPressConfigApiServiceImpl
import com.linecorp.shopping_flutter.config.framework.preference.LandPressPreferenceStorageImpl
import kotlinx.serialization.json.Json

class LandPressConfigRepositoryImpl(
    val landPressConfigApiService: LandPressConfigApiServiceImpl,
    val landPressPreferenceStorage: LandPressPreferenceStorageImpl
) {
    /**
     * The downloaded config is stored and returned. When the download fails, the stored one is
     * used; with none stored, every toggle is off.
     */
    suspend fun getLandPressConfig(): LandPressConfig {
        val entry = try {
            val response = landPressConfigApiService.fetchLandPressConfig()
            // Takes the first item that carries a shopping-note config; with none, the stored
            // entry holds null and the toggle reads off.
            val shoppingNote = response.items.firstNotNullOfOrNull { it.shoppingNoteConfigDto }
            LandPressConfigPreferenceEntry(shoppingNote?.let { FeatureToggleConfigEntry(it.isEnabled) }).also {
                // Written only after a successful fetch and decode, replacing the previous copy.
                landPressPreferenceStorage.landPressConfigJson =
                    Json.encodeToString(LandPressConfigPreferenceEntry.serializer(), it)
            }
        } catch (e: Exception) {
            landPressPreferenceStorage.landPressConfigJson?.let {
                // A stored value that no longer decodes is treated as if none were stored.
                runCatching { Json.decodeFromString(LandPressConfigPreferenceEntry.serializer(), it) }.getOrNull()
            }
        }
        // For example, a stored entry whose shoppingNoteConfig is null gives isEnabled false.
        return LandPressConfig(FeatureToggleConfig(entry?.shoppingNoteConfig?.isEnabled ?: false))
    }
}
