/*
 * Reads the config file's text over the network on the IO dispatcher and decodes it, ignoring keys
 * the DTO does not declare.
 */
package com.linecorp.shopping_flutter.config.framework.api

import com.linecorp.shopping_flutter.common.Environment
import com.linecorp.shopping_flutter.config.adapter.gateway.remote.LandPressConfigResponseDto
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Downloads the land-press config file; a failed download or an undecodable file throws.
 */
class LandPressConfigApiServiceImpl {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetchLandPressConfig(): LandPressConfigResponseDto = withContext(Dispatchers.IO) {
        // The URL is derived from Environment on each call, so a changed base URI applies to the
        // next fetch.
        val text = URL(Environment.instance.landPressConfigUri.toString()).readText()
        json.decodeFromString(LandPressConfigResponseDto.serializer(), text)
    }
}
