/*
 * Adds a note from a URL and either returns a ShoppingNote or throws. It asks the repository to
 * create the note from the URL. When the result is Existing, it fetches that note by id and
 * returns a copy marked as existing. The ExceedMaxCount result is turned into a thrown error.
 */
package com.linecorp.shopping_flutter.shopping_note.domain.use_case

import com.linecorp.shopping_flutter.secure_information.domain.entity.AuthenticationCookie
import com.linecorp.shopping_flutter.shopping_note.adapter.gateway.ShoppingNoteRepositoryImpl
import com.linecorp.shopping_flutter.shopping_note.domain.entity.CreateShoppingNoteResult
import com.linecorp.shopping_flutter.shopping_note.domain.entity.ShoppingNote
import com.linecorp.shopping_flutter.shopping_note.domain.entity.ShoppingNoteError

class AddShoppingNoteUseCase(val repository: ShoppingNoteRepositoryImpl) {
    suspend operator fun invoke(cookie: AuthenticationCookie, url: String): ShoppingNote {
        when (val result = repository.createShoppingNoteFromUrl(cookie, url)) {
            is CreateShoppingNoteResult.Created -> return result.note
            is CreateShoppingNoteResult.Existing -> {
                // A second repository call is needed because the Existing result carries only the
                // note id.
                val note = repository.fetchShoppingNote(cookie, result.noteId)
                // Rebuilt with isExisting set to true whatever the fetched note carried, so
                // callers can tell a reused note from a new one.
                return ShoppingNote(
                    true,
                    note.id,
                    note.notePreviewUrl,
                    note.memo,
                    note.imageUrl
                )
            }
            // Turns this result into an exception, so callers get either a note or a failure.
            CreateShoppingNoteResult.ExceedMaxCount -> throw ShoppingNoteError.ExceedMaxCount
        }
    }
}
