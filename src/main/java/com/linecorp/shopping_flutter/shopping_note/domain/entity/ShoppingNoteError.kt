/*
 * Exceptions for shopping note flows; AddShoppingNoteUseCase throws ExceedMaxCount for that create
 * result.
 */
package com.linecorp.shopping_flutter.shopping_note.domain.entity

sealed class ShoppingNoteError: Exception() {
    object ExceedMaxCount : ShoppingNoteError()
}
