/*
 * Serializable product record whose image URL decodes to null when the field is missing.
 */
package com.linecorp.shopping_flutter.shopping_note.adapter.gateway.remote

import kotlinx.serialization.Serializable

@Serializable
data class EcacProductDto(val imageUrl: String? = null)
