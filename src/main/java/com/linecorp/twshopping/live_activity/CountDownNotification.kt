/*
 * Draws a circular countdown ring into a bitmap and formats user counts for display.
 * countdownBitmap uses dpToPx to size the bitmap and stroke, draws a faint full ring, then
 * overlays an arc whose length and color follow the remaining time. formatUserCount sits in the
 * companion, so it can be called without an instance.
 */
package com.linecorp.twshopping.live_activity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import java.text.DecimalFormat
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class CountDownNotification(val context: Context, rewardInfo: RewardInfo, userIcon: Bitmap?, remainingMillis: Long) : CustomizedNotification() {

    companion object {
        @JvmStatic
        fun formatUserCount(count: Int): String {
            // Counts below 1000 print as is, and up to 9999 get a separator (1500 gives "1,500").
            // Larger counts are scaled to ten-thousands with one decimal, so 12345 gives "1.2萬".
            return if (count < 1000) {
                count.toString()
            } else if (count < 10000) {
                val format = DecimalFormat("#,###")
                format.format(count)
            } else {
                val value = count / 10000.0
                val format = DecimalFormat("#.#")
                format.format(value) + "萬"
            }
        }
    }

    fun countdownBitmap(remainingMillis: Long, isTwt: Boolean): Bitmap {
        // When isTwt is true, a smaller bitmap and a thinner stroke are used.
        val squareSize = if (isTwt) 24f else 80f

        val width = dpToPx(squareSize).toInt()
        val height = dpToPx(squareSize).toInt()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        val borderWidth = dpToPx(if (isTwt) 4f else 8f)
        val paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = borderWidth
        }


        val remainingTime = remainingMillis.toDuration(DurationUnit.MILLISECONDS)

        var outsideColor = Color.parseColor("#1EC687")
        val midColor = Color.parseColor("#FF6F36")
        val innerColor = Color.parseColor("#FE3F3E")
        // More than 30 minutes keeps the first color, over 15 up to 30 minutes uses the middle
        // one, and 15 or less uses the last, because the later check overrides.
        if (remainingTime <= 30.toDuration(DurationUnit.MINUTES)) outsideColor = midColor
        if (remainingTime <= 15.toDuration(DurationUnit.MINUTES))  outsideColor = innerColor

        // Background ring uses the same color at 30% opacity
        val alpha = (0.3f * 255).toInt()
        // Keeps the RGB bits and sets the alpha byte to 76.
        paint.color = (alpha shl 24) or (outsideColor and 0x00FFFFFF)

        val centerX = width.toFloat() / 2
        val centerY = height.toFloat() / 2
        // The stroke is centered on the path, so shrinking by its width keeps it inside the
        // bitmap.
        val radius = (width.toFloat() - borderWidth) / 2
        canvas.drawCircle(centerX, centerY, radius, paint)

        paint.color = outsideColor
        val left = centerX - radius
        val top = centerY - radius
        val right = centerX + radius
        val bottom = centerY + radius
        // A full circle represents one hour
        val sweepAngle = remainingMillis / (60 * 60 * 1000f) * 360
        canvas.drawArc(left, top, right, bottom, -90f, sweepAngle, false, paint)

        return bitmap
    }

    fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        )
    }
}
