package com.linecorp.shopping_flutter.share_preview.framework.ui

import com.linecorp.shopping_flutter.share_preview.adapter.presenter.NoteState

/**
 * Saves the memo, then closes the sheet without opening the main app.
 */
suspend fun closeAddedNote(activity: SharePreviewActivity, addedNoteState: NoteState.Added, memo: String) {
    activity.saveMemoOrShowToast(addedNoteState, memo)
    activity.finish()
}
