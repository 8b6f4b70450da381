/*
 * Response body that kotlinx.serialization can decode, holding a list of LandPressConfigDto items.
 */
package com.linecorp.shopping_flutter.config.adapter.gateway.remote

import kotlinx.serialization.Serializable

@Serializable
data class LandPressConfigResponseDto(
    val items: List<LandPressConfigDto>
)
