/*
 * Opens the main activity at the shared URL held by a to-be-added note state, then finishes the
 * preview.
 */
package com.linecorp.shopping_flutter.share_preview.framework.ui

import android.content.Intent

import com.linecorp.shopping_flutter.share_preview.adapter.presenter.NoteState

suspend fun openToBeAddedNoteTab(
    activity: SharePreviewActivity,
    intent: Intent,
    state: NoteState.ToBeAdded
) {
    activity.startMainActivity(intent, state.sharedUrl)
    activity.finish()
}
