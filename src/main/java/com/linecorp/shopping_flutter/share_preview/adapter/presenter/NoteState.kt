/*
 * Sealed set of note states; ToBeAdded carries the shared URL, Added the created note's id, URL,
 * optional memo and image, and Error its type.
 */
package com.linecorp.shopping_flutter.share_preview.adapter.presenter

sealed class NoteState {
    object Initial : NoteState()

    data class ToBeAdded(
        val sharedUrl: String
    ) : NoteState()

    object Adding : NoteState()

    data class Added(
        val noteId: String,
        val noteUrl: String,
        val memo: String?,
        val imageUrl: String?,
        val isExisting: Boolean,
    ) : NoteState()

    data class Error(
        val type: NoteErrorType
    ) : NoteState()

    object None : NoteState()
}
