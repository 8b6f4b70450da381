/*
 * Shows the bottom sheet for a failed note, with sheet state derived from the error state.
 */
package com.linecorp.shopping_flutter.share_preview.framework.ui

import android.content.Intent

import androidx.compose.runtime.Composable

import com.linecorp.shopping_flutter.share_preview.adapter.presenter.NoteState

class SharePreviewBottomSheetErrorContent(
    private val errorState: NoteState.Error,
    private val activity: SharePreviewActivity,
    private val intent: Intent
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Not remembered, so this conversion reruns on every recomposition.
        val state = errorState.toBottomSheetState()

        // Neither callback reads a memo: the first opens the note tab, the second only finishes
        // the activity.
        SharePreviewBottomSheet(
            state,
            { openErrorNoteTab(activity, intent) },
            { closeErrorNote(activity) }
        )
    }
}
