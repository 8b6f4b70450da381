/*
 * Holds the JSON settings and wrapper type for decoding the create-from-URL response, whose note
 * sits under the createShoppingNoteFromUrl key.
 */
package com.linecorp.shopping_flutter.shopping_note.framework.api

import com.linecorp.shopping_flutter.shopping_note.adapter.gateway.remote.ShoppingNoteDto
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object CreateShoppingNoteFromUrlResponseParser {
    /**
     * Unknown keys in the response are skipped instead of failing the decode.
     */
    val json = Json { ignoreUnknownKeys = true }

    @Serializable
    data class CreateShoppingNoteResponseDto(
        val createShoppingNoteFromUrl: ShoppingNoteDto
    )
}
