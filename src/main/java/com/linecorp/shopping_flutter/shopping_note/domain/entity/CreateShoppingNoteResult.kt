/*
 * Three outcomes of creating a note from a URL: a new note, an existing note's id, or
 * ExceedMaxCount.
 */
package com.linecorp.shopping_flutter.shopping_note.domain.entity

sealed class CreateShoppingNoteResult {
    data class Created(val note: ShoppingNote) : CreateShoppingNoteResult()
    data class Existing(val noteId: String) : CreateShoppingNoteResult()
    object ExceedMaxCount : CreateShoppingNoteResult()
}
