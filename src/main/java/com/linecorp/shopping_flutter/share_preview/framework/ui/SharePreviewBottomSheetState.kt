/*
 * Describes what the share preview bottom sheet shows at each stage: a title resource, whether a
 * countdown and an action button appear, the action's text, and an optional image and memo. The
 * base class defaults to no countdown, no button and go-to-write text; Added turns on the
 * countdown and the button, and Error derives its title, button and text from its error type.
 */
package com.linecorp.shopping_flutter.share_preview.framework.ui

import androidx.annotation.StringRes
import androidx.compose.runtime.Immutable

import com.linecorp.shopping_flutter.share_preview.adapter.presenter.NoteErrorType
import com.linecorp.twshopping.R

sealed class SharePreviewBottomSheetState {
    @get:StringRes
    abstract val titleResId: Int

    open val shouldShowCountdown: Boolean = false

    open val hasActionButton: Boolean = false

    @StringRes
    open val actionTextResId: Int = R.string.note_go_to_write

    open val imageUrl: String? = null

    open val memo: String? = null

    @Immutable
    object Adding : SharePreviewBottomSheetState() {
        override val titleResId: Int = R.string.note_added
    }

    @Immutable
    data class Added(
        val noteUrl: String,
        val notePreviewMimeType: String,
        @StringRes override val titleResId: Int,
        override val imageUrl: String?,
        override val memo: String?
    ) : SharePreviewBottomSheetState() {
        /**
         * Added is the only state with a countdown, and it always has an action button.
         */
        override val shouldShowCountdown = true
        override val hasActionButton = true
    }

    @Immutable
    data class Error(
        val type: NoteErrorType
    ) : SharePreviewBottomSheetState() {
        override val titleResId: Int = when (type) {
            NoteErrorType.ExceedMaxCount -> R.string.note_share_preview_exceed_max_count
            NoteErrorType.Generic -> R.string.note_share_preview_create_failed
        }

        /**
         * A Generic error shows no button, so its go-to-write text goes unused; ExceedMaxCount
         * shows a go-to-shopping-note button.
         */
        override val hasActionButton: Boolean = type != NoteErrorType.Generic

        override val actionTextResId: Int = when (type) {
            NoteErrorType.ExceedMaxCount -> R.string.note_go_to_shopping_note
            NoteErrorType.Generic -> R.string.note_go_to_write
        }
    }
}
