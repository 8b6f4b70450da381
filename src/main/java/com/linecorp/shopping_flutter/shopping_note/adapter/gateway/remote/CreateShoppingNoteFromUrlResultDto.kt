/*
 * Holds the three outcomes of creating a note from a URL: a new note, the id of an existing note,
 * or a count limit reached.
 */
package com.linecorp.shopping_flutter.shopping_note.adapter.gateway.remote

sealed class CreateShoppingNoteFromUrlResultDto {
    data class Created(val note: ShoppingNoteDto): CreateShoppingNoteFromUrlResultDto()
    data class Existing(val noteId: String): CreateShoppingNoteFromUrlResultDto()
    object ExceedMaxCount: CreateShoppingNoteFromUrlResultDto()
}
