/*
 * Opens the note tab after an error: the home URI gets its path set to /note-tab, and the main
 * activity is started with that URL.
 */
package com.linecorp.shopping_flutter.share_preview.framework.ui

import android.content.Intent

import com.linecorp.shopping_flutter.common.Environment

suspend fun openErrorNoteTab(
    activity: SharePreviewActivity,
    intent: Intent
) {
    val url = Environment.instance.baseHomeUri
        .buildUpon()
        .path("/note-tab")
        .build()
        .toString()

    activity.startMainActivity(intent, url)
    // Finishing after the hand-off closes the preview.
    activity.finish()
}
