/*
 * Finishes the share preview activity without opening any other screen.
 */
package com.linecorp.shopping_flutter.share_preview.framework.ui

suspend fun closeErrorNote(activity: SharePreviewActivity) {
    activity.finish()
}
