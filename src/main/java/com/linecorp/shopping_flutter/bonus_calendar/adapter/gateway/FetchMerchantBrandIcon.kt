package com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.linecorp.shopping_flutter.bonus_calendar.framework.api.BonusCalendarApiServiceImpl
import java.net.URL

/**
 * Downloads and decodes a merchant's brand icon; null when the download or the decoding fails.
 */
fun fetchMerchantBrandIcon(url: URL, apiService: BonusCalendarApiServiceImpl): Bitmap? =
    try {
        val bytes = apiService.downloadImage(url)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) {
        null
    }
