package com.linecorp.shopping_flutter.share_preview.framework.ui

import android.content.Intent

import com.linecorp.shopping_flutter.share_preview.adapter.presenter.NoteState

/**
 * Saves the memo, then opens the note's preview in the main app with the sheet's MIME type.
 */
suspend fun openAddedNoteTab(
    activity: SharePreviewActivity,
    addedNoteState: NoteState.Added,
    intent: Intent,
    addedState: SharePreviewBottomSheetState.Added,
    memo: String
) {
    activity.saveMemoOrShowToast(addedNoteState, memo)
    activity.startMainActivity(intent, addedState.noteUrl, addedState.notePreviewMimeType)
    activity.finish()
}
