package testsupport

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main thread's queued work, while the backend calls run on their own threads, until the condition holds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}
