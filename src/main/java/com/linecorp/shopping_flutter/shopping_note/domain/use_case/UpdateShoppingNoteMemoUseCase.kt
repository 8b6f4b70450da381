/*
 * Passes the cookie, note id and new memo straight to the repository and returns that call's
 * result.
 */
package com.linecorp.shopping_flutter.shopping_note.domain.use_case

import com.linecorp.shopping_flutter.secure_information.domain.entity.AuthenticationCookie
import com.linecorp.shopping_flutter.shopping_note.adapter.gateway.ShoppingNoteRepositoryImpl

/**
 * Saves a note's memo; a failed update throws.
 */
class UpdateShoppingNoteMemoUseCase(val repository: ShoppingNoteRepositoryImpl) {
    /**
     * Expression body, so the return type is whatever updateShoppingNoteMemo returns.
     */
    suspend operator fun invoke(cookie: AuthenticationCookie, noteId: String, memo: String) =
        repository.updateShoppingNoteMemo(cookie, noteId, memo)
}
