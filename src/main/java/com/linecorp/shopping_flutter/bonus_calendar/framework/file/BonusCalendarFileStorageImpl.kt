/*
 * Builds a file path under the cache from the URL, writes the bitmap there, then turns the path
 * into a content URI whose authority is the package name plus a fixed suffix.
 */
package com.linecorp.shopping_flutter.bonus_calendar.framework.file

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL

/**
 * Caches merchant icons as PNG files, one a URL, and shares them with the launcher through the
 * app's FileProvider.
 */
class BonusCalendarFileStorageImpl(private val context: Context) {
    /**
     * Rebuilt, with mkdirs retried, on every access, so a cleared cache directory is recreated.
     */
    private val directory: File
        get() = File(context.cacheDir, "bonus_calendar_icons").apply { mkdirs() }

    /**
     * The name is the URL's UTF-8 bytes as two hex digits each, so equal URLs always map to one
     * file.
     */
    fun getImageFile(url: URL): File =
        File(directory, url.toString().toByteArray().joinToString("") { "%02x".format(it) } + ".png")

    fun getShareableUri(file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.bonus_calendar.fileprovider", file)

    fun saveImageToCache(url: URL, bitmap: Bitmap): Uri {
        val file = getImageFile(url)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return getShareableUri(file)
    }
}
