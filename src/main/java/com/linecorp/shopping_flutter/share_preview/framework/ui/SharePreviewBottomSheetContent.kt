/*
 * Wraps the bottom sheet for an added note as a composable function object, so it can be passed
 * where a content lambda is expected.
 */
package com.linecorp.shopping_flutter.share_preview.framework.ui

import android.content.Intent

import androidx.compose.runtime.Composable

import com.linecorp.shopping_flutter.share_preview.adapter.presenter.NoteState

class SharePreviewBottomSheetContent(
    private val bottomSheetState: SharePreviewBottomSheetState,
    private val activity: SharePreviewActivity,
    private val addedNoteState: NoteState.Added,
    private val intent: Intent,
    private val addedState: SharePreviewBottomSheetState.Added
) : @Composable () -> Unit {
    /**
     * Both callbacks get a memo from the sheet; the first forwards it with both added states and
     * the intent to openAddedNoteTab, the second to closeAddedNote.
     */
    @Composable
    override fun invoke() =
        SharePreviewBottomSheet(
            bottomSheetState,
            { memo -> openAddedNoteTab(activity, addedNoteState, intent, addedState, memo) },
            { memo -> closeAddedNote(activity, addedNoteState, memo) }
        )
}
