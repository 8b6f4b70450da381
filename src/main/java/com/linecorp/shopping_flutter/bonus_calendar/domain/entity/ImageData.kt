/*
 * Keeps an image's required network URL with an optional local file URI and bitmap.
 */
package com.linecorp.shopping_flutter.bonus_calendar.domain.entity

import android.graphics.Bitmap
import android.net.Uri

import java.net.URL

data class ImageData(
        val networkUrl: URL,
        val fileUri: Uri?,
        val bitmap: Bitmap?
) {

}
