/*
 * Pixel-level tests of CountDownNotification.countdownBitmap and its formatUserCount. NATIVE
 * graphics mode makes Robolectric really rasterize, so getPixel reads the drawn colours. The
 * notification is built once from a fixed RewardInfo; only the bitmap and formatting methods are
 * called.
 */
package com.linecorp.twshopping.live_activity

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CountDownNotificationTest {
    private val minute = 60_000L
    private val green = Color.parseColor("#1EC687")
    private val orange = Color.parseColor("#FF6F36")
    private val red = Color.parseColor("#FE3F3E")

    private val notification = CountDownNotification(
        ApplicationProvider.getApplicationContext(),
        RewardInfo(1, "user", "merchant", "", "5", "2", 0L, 3, "", "countdown", "app"),
        null,
        0L
    )

    /** The pixel on the ring, in the middle of the stroke, at the given clock hour. */
    private fun Bitmap.ringPixel(hour: Int): Int {
        // Clock hours become angles measured clockwise from 3 o'clock, since y grows downward:
        // hour 0 gives -90 degrees, the top.
        val angle = Math.toRadians(hour * 30.0 - 90)
        // For an 80-pixel bitmap the radius is 40 - 4 = 36, so hour 0 reads pixel (40, 4).
        val radius = width / 2.0 - width * 0.05
        return getPixel((width / 2.0 + radius * Math.cos(angle)).toInt(), (height / 2.0 + radius * Math.sin(angle)).toInt())
    }

    @Test
    fun countdownBitmapIsSizedByTypeAndColouredByTimeLeft() {
        val small = notification.countdownBitmap(45 * minute, isTwt = true)
        val large = notification.countdownBitmap(45 * minute, isTwt = false)
        // The isTwt variant is 24 by 24 pixels; the other is 80 by 80.
        assertEquals(listOf(24, 24, 80, 80), listOf(small.width, small.height, large.width, large.height))

        // The ring is green above 30 minutes; at exactly 30 it is already orange, and at 15
        // already red.
        listOf(31 * minute to green, 30 * minute to orange, 16 * minute to orange, 15 * minute to red, minute to red)
            .forEach { (remaining, colour) ->
                assertEquals("ring at ${remaining / minute} min", colour, notification.countdownBitmap(remaining, false).ringPixel(0))
            }
    }

    @Test
    fun arcStartsAtTwelveAndSweepsWithTimeLeft() {
        // 20 minutes sweep 120 degrees: 1 and 3 o'clock are on the arc, 5 and 9 only on the faint ring.
        val bitmap = notification.countdownBitmap(20 * minute, false)
        assertEquals(orange, bitmap.ringPixel(1))
        assertEquals(orange, bitmap.ringPixel(3))
        listOf(5, 9).forEach { hour ->
            val pixel = bitmap.ringPixel(hour)
            // Points off the arc keep the orange hue at alpha 76.
            assertEquals("alpha at $hour o'clock", 76, Color.alpha(pixel))
            // Masking with 0xFFFFFF compares only the RGB channels.
            assertEquals(orange and 0xFFFFFF, pixel and 0xFFFFFF)
        }
    }

    @Test
    fun formatUserCountGroupsThousandsAndUsesWanFromTenThousand() {
        assertEquals("999", CountDownNotification.formatUserCount(999))
        assertEquals("1,234", CountDownNotification.formatUserCount(1234))
        assertEquals("9,999", CountDownNotification.formatUserCount(9999))
        assertEquals("1萬", CountDownNotification.formatUserCount(10000))
        // 12345 is 1.2345 ten-thousands, shown with one decimal as "1.2萬".
        assertEquals("1.2萬", CountDownNotification.formatUserCount(12345))
    }
}
