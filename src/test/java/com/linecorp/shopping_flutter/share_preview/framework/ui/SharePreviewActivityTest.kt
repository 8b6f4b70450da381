/*
 * Robolectric and Compose tests of SharePreviewActivity, launched with ACTION_SEND plain text as
 * another app would send it. A test logs a session in through TestBackend and shares a URL. It
 * then polls with waitFor until the sheet shows, drives the sheet through the compose rule, and
 * finally checks the notes held by ShoppingBackendStub and the intent the activity started. The
 * compose clock advances only by hand, so waitFor steps it one frame per poll, and the countdown
 * test can move it by exact amounts.
 */
package com.linecorp.shopping_flutter.share_preview.framework.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.linecorp.shopping_flutter.common.Environment
import com.linecorp.twshopping.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.ShoppingBackendStub
import testsupport.TestBackend

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SharePreviewActivityTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: SharePreviewActivity
    private var scenario: ActivityScenario<SharePreviewActivity>? = null

    @Before
    fun setUp() {
        TestBackend.use()
        // Time stands still unless a test advances it, so the sheet's 3-second auto-close cannot
        // fire while assertions run.
        composeRule.mainClock.autoAdvance = false
    }

    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Shares the text to the app as another app would. */
    private fun share(text: String) {
        val intent = Intent(app, SharePreviewActivity::class.java)
            .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // Closes the previous launch first, so `activity` and `lastStartedActivity` always refer
        // to the newest instance.
        scenario?.close()
        scenario = ActivityScenario.launch<SharePreviewActivity>(intent).onActivity { activity = it }
    }

    /** Lets the main thread, the sheet's clock and the backend calls run until the condition holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Up to 500 tries with 10 ms sleeps, about 5 seconds plus frame time, before the test
        // fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            composeRule.mainClock.advanceTimeByFrame()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Returns false instead of throwing when nothing matches, unlike assertExists, so it can serve
     * as a polling condition.
     */
    private fun shows(text: String) = composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitForSheet(title: Int) = waitFor("the sheet titled ${string(title)}") { shows(string(title)) }

    private fun waitForFinish() = waitFor("the activity to finish") { activity.isFinishing }

    /**
     * Takes the next started intent off the queue, or null if none was started.
     */
    private fun lastStartedActivity() = shadowOf(activity).nextStartedActivity

    private fun shareAsNewNote(session: String, url: String): ShoppingBackendStub.Note {
        TestBackend.logIn(app, session)
        share(url)
        waitForSheet(R.string.note_added)
        // Returns the server's own Note object, whose memo the server updates in place, so later
        // reads of note.memo see saved memos. single() fails unless exactly one note has this URL.
        return TestBackend.stub.notesOf(session).single { it.url == url }
    }

    @Test
    fun sharedLinkIsSavedAndShownAsAddedThenAsExisting() {
        val note = shareAsNewNote("j1-added", "https://shop.example/item/1")
        // The sheet requests the note's product image in its w300 variant from the image host.
        waitFor("the note's image") { "/obs/product/${note.id}/w300" in TestBackend.stub.servedImages }
        composeRule.onNodeWithText(string(R.string.note_length_counter, 0)).assertExists()
        composeRule.onNodeWithText(string(R.string.note_share_preview_auto_close, 3)).assertExists()
        composeRule.onNodeWithText(string(R.string.note_go_to_write)).assertExists()
        composeRule.onNode(hasSetTextAction()).performTextInput("good price")
        composeRule.onNodeWithContentDescription("Close").performClick()
        waitForFinish()
        // Closing the sheet saves the typed memo.
        assertEquals("good price", note.memo)

        share("https://shop.example/item/1")
        // The same URL again is answered as already saved, and the sheet shows the existing note.
        waitForSheet(R.string.note_duplicate_exists)
        composeRule.onNodeWithText("good price").assertExists()
        // The existing memo "good price" is shown with its 10 characters, and no second note was
        // created.
        composeRule.onNodeWithText(string(R.string.note_length_counter, 10)).assertExists()
        assertEquals(1, TestBackend.stub.notesOf("j1-added").size)
    }

    @Test
    fun tooManyNotesShowTheErrorSheetThatOpensTheNoteTab() {
        TestBackend.logIn(app, "j1-exceed")
        (1..ShoppingBackendStub.MAX_NOTES).forEach { shareAsNewNote("j1-exceed", "https://shop.example/full/$it") }

        // The session already holds MAX_NOTES (3) notes, so this fourth URL is refused with
        // EXCEED_MAX_COUNT.
        share("https://shop.example/full/one-more")
        waitForSheet(R.string.note_share_preview_exceed_max_count)
        composeRule.onNodeWithText(string(R.string.note_go_to_shopping_note)).performClick()
        waitForFinish()
        // The error sheet's button opens the main app on the base home URI with the path
        // /note-tab.
        val expected = Environment.instance.baseHomeUri.buildUpon().path("/note-tab").build()
        assertEquals(expected, lastStartedActivity().data)
    }

    @Test
    fun textThatIsNoLinkShowsTheGenericErrorWithoutButton() {
        TestBackend.logIn(app, "j1-generic")
        // This text has no host and no "http" prefix, so the server answers "not a URL" without an
        // error code, and the sheet shows the generic failure.
        share("just some words")
        waitForSheet(R.string.note_share_preview_create_failed)
        assertTrue(!shows(string(R.string.note_go_to_write)) && !shows(string(R.string.note_go_to_shopping_note)))
        assertTrue(TestBackend.stub.notesOf("j1-generic").isEmpty())
    }

    @Test
    fun withoutLoginOrWithTheToggleOffTheMainAppOpensOnTheLink() {
        // No session is logged in yet in this test, so the shared link is handed straight to the
        // main app.
        share("https://shop.example/not-logged-in")
        waitForFinish()
        assertEquals("https://shop.example/not-logged-in", lastStartedActivity().dataString)

        TestBackend.logIn(app, "j1-toggle-off")
        // Rewrites the config with the shopping note turned off; the link is passed on as before,
        // and no note is created.
        TestBackend.use(shoppingNoteEnabled = false)
        share("https://shop.example/toggle-off")
        waitForFinish()
        assertEquals("https://shop.example/toggle-off", lastStartedActivity().dataString)
        assertTrue(TestBackend.stub.notesOf("j1-toggle-off").isEmpty())
    }

    @Test
    fun memoIsSavedWhenTheOverlayIsTapped() {
        val note = shareAsNewNote("j2-overlay", "https://shop.example/item/overlay")
        composeRule.onNode(hasSetTextAction()).performTextInput("tapped away")
        // A tap centred 5 pixels from the top edge lands on the overlay above the sheet.
        composeRule.onRoot().performTouchInput { click(Offset(centerX, 5f)) }
        waitForFinish()
        assertEquals("tapped away", note.memo)
    }

    @Test
    fun memoIsSavedWhenTheCountdownRunsOut() {
        val note = shareAsNewNote("j2-timeout", "https://shop.example/item/timeout")
        assertNull(note.memo)
        // After 2 of the 3 seconds, the sheet is still open.
        composeRule.mainClock.advanceTimeBy(2_000)
        assertTrue(!activity.isFinishing)
        // 3.1 seconds in total passes the 3-second countdown.
        composeRule.mainClock.advanceTimeBy(1_100)
        waitForFinish()
        // A timeout saves an empty memo, not null, and starts no other activity.
        assertEquals("", note.memo)
        assertNull(lastStartedActivity())
    }

    @Test
    fun failedSaveShowsAToast() {
        shareAsNewNote("j2-failure", "https://shop.example/item/failure")
        composeRule.onNode(hasSetTextAction()).performTextInput("lost")
        // The backend goes down after the sheet is shown, so the memo save on close fails; the
        // activity still finishes and shows a toast.
        TestBackend.useUnreachable()
        composeRule.onNodeWithContentDescription("Close").performClick()
        waitForFinish()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == string(R.string.note_memo_save_failed) }
    }

    @Test
    fun actionButtonSavesTheMemoAndOpensTheNoteInTheMainApp() {
        val note = shareAsNewNote("j3-open", "https://shop.example/item/open")
        composeRule.onNode(hasSetTextAction()).performTextInput("to write")
        composeRule.onNodeWithText(string(R.string.note_go_to_write)).performClick()
        waitForFinish()
        assertEquals("to write", note.memo)
        val opened = lastStartedActivity()
        // Opens the note's notePreviewUrl in MainActivity, marked with a dedicated MIME type.
        assertEquals("${TestBackend.stub.baseUri}/home/note/${note.id}", opened.dataString)
        assertEquals("text/x-line-shopping-note-preview-url-new", opened.type)
        assertEquals("com.linecorp.twshopping.MainActivity", opened.component?.className)
    }
}
