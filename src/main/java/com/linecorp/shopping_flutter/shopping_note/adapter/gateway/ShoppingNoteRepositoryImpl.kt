/*
 * Adapts the shopping note API service to domain types. Each suspend call passes the
 * authentication cookie and its arguments straight to the service, then turns the returned
 * transfer object into a domain entity or result. The injected service is the only state.
 */
package com.linecorp.shopping_flutter.shopping_note.adapter.gateway

import com.linecorp.shopping_flutter.secure_information.domain.entity.AuthenticationCookie
import com.linecorp.shopping_flutter.shopping_note.adapter.gateway.remote.CreateShoppingNoteFromUrlResultDto
import com.linecorp.shopping_flutter.shopping_note.domain.entity.CreateShoppingNoteResult
import com.linecorp.shopping_flutter.shopping_note.domain.entity.ShoppingNote
import com.linecorp.shopping_flutter.shopping_note.framework.api.ShoppingNoteApiServiceImpl

class ShoppingNoteRepositoryImpl(
    val apiService: ShoppingNoteApiServiceImpl
) {
    suspend fun createShoppingNoteFromUrl(
        cookie: AuthenticationCookie,
        url: String
    ): CreateShoppingNoteResult {
        val dto = apiService.createShoppingNoteFromUrl(cookie, url)
        // The when covers the sealed result type with no else branch, so a new subtype fails to
        // compile until it is mapped here. Existing keeps only the note id, not a full note.
        return when(dto) {
            is CreateShoppingNoteFromUrlResultDto.Created ->
                CreateShoppingNoteResult.Created(dto.note.toShoppingNote())
            is CreateShoppingNoteFromUrlResultDto.Existing ->
                CreateShoppingNoteResult.Existing(dto.noteId)
            // An object case, so it is matched by equality rather than with is.
            CreateShoppingNoteFromUrlResultDto.ExceedMaxCount ->
                CreateShoppingNoteResult.ExceedMaxCount
        }
    }

    suspend fun fetchShoppingNote(
        cookie: AuthenticationCookie,
        noteId: String,
    ): ShoppingNote {
        return apiService.fetchShoppingNote(cookie, noteId).toShoppingNote()
    }

    /**
     * The return type is inferred from the service call, and its value is passed back unchanged.
     */
    suspend fun updateShoppingNoteMemo(
        cookie: AuthenticationCookie,
        noteId: String,
        memo: String,
    ) = apiService.updateShoppingNoteMemo(cookie, noteId, memo)
}
