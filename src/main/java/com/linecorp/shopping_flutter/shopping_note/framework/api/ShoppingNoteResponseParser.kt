/*
 * Provides a lenient JSON decoder and the serializable shape of a shopping note response, where a
 * wrapper holds one note.
 */
package com.linecorp.shopping_flutter.shopping_note.framework.api

import com.linecorp.shopping_flutter.shopping_note.adapter.gateway.remote.EcacProductInfoDto
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object ShoppingNoteResponseParser {
    /**
     * Unknown keys are skipped, so extra response fields don't fail decoding.
     */
    val json = Json { ignoreUnknownKeys = true }

    @Serializable
    data class ShoppingNoteResponseDto(
        val shoppingNote: ExistingShoppingNoteDto
    )

    /**
     * Only notePreviewUrl is required; a missing memo or ecacProductInfo decodes as null.
     */
    @Serializable
    data class ExistingShoppingNoteDto(
        val memo: String? = null,
        val notePreviewUrl: String,
        val ecacProductInfo: EcacProductInfoDto? = null
    )
}
