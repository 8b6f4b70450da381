/*
 * Serializable holder for an unknown product's optional image URL, the fallback image for
 * ShoppingNoteDto.
 */
package com.linecorp.shopping_flutter.shopping_note.adapter.gateway.remote

import kotlinx.serialization.Serializable

/**
 * A missing imageUrl decodes as null through its default.
 */
@Serializable
data class UnknownProductInfoDto(
    val imageUrl: String? = null,
)
