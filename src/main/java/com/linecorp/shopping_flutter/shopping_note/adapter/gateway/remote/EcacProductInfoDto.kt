/*
 * Serializable wrapper around an optional product, which decodes to null when the field is
 * missing.
 */
package com.linecorp.shopping_flutter.shopping_note.adapter.gateway.remote

import kotlinx.serialization.Serializable

@Serializable
data class EcacProductInfoDto(val product: EcacProductDto? = null)
