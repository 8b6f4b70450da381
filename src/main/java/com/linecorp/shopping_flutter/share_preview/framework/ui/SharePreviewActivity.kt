/*
 * Turns text shared into the app into a shopping note and reports the result on a bottom sheet
 * over a dimmed overlay. SharePreviewActivity reads the shared text, asks the view model to add
 * it, then recomposes on each NoteState it emits. A to-be-added state triggers a one-shot effect,
 * and Adding draws the sheet directly. Added and Error states are passed, with the activity and
 * intent, to SharePreviewBottomSheetContent and SharePreviewBottomSheetErrorContent, while Initial
 * and None draw nothing. SharePreviewBottomSheet owns the memo text, an interaction flag and an
 * exiting flag, and routes all four of its exit paths (overlay tap, close button, countdown
 * timeout, primary button) through one guard so only the first runs. toBottomSheetState maps
 * view-model states onto sheet states and throws for states that have no sheet.
 */
package com.linecorp.shopping_flutter.share_preview.framework.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.linecorp.shopping_flutter.common.mainActivityIntent
import com.linecorp.shopping_flutter.share_preview.adapter.presenter.NoteState
import com.linecorp.shopping_flutter.share_preview.adapter.presenter.SharePreviewViewModel
import com.linecorp.shopping_flutter.share_preview.adapter.presenter.SharePreviewViewModelFactory
import com.linecorp.twshopping.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Started by sharing text (ACTION_SEND, text/plain) to the app: saves the shared link as a
 * shopping note and shows the preview sheet over the sharing app.
 */
class SharePreviewActivity : ComponentActivity() {
    /**
     * The viewModels delegate creates the view model lazily on first access and keeps it for the
     * activity's lifetime; the factory is given the application context, not the activity.
     */
    private val viewModel: SharePreviewViewModel by viewModels {
        SharePreviewViewModelFactory(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EXTRA_TEXT is used as-is as the URL, so whatever text was shared reaches addNote
        // unchecked.
        val sharedUrl = intent.getStringExtra(Intent.EXTRA_TEXT)
        // With no text there is nothing to add, so the activity closes before any UI is set; the
        // return is needed because finish() does not stop onCreate from running on.
        if (sharedUrl == null) {
            finish()
            return
        }
        // The add request starts before the UI exists. onCreate runs again after a configuration
        // change, so addNote is then called again on the same retained view model.
        viewModel.addNote(sharedUrl)
        setContent {
            // collectAsState recomposes this content on every emission; binding it to the local
            // state in the when lets smart casts work on the delegated value.
            val noteState by viewModel.noteState.collectAsState()
            when (val state = noteState) {
                is NoteState.ToBeAdded -> LaunchedEffect(state) {
                    openToBeAddedNoteTab(this@SharePreviewActivity, intent, state)
                }
                // While adding, the primary action does nothing and any cancel path just finishes
                // the activity.
                NoteState.Adding -> SharePreviewBottomSheet(SharePreviewBottomSheetState.Adding, {}, { finish() })
                is NoteState.Added -> {
                    // The cast cannot fail: toBottomSheetState maps every NoteState.Added to
                    // SharePreviewBottomSheetState.Added.
                    val addedState = state.toBottomSheetState() as SharePreviewBottomSheetState.Added
                    // The value returned by SharePreviewBottomSheetContent is invoked at once as a
                    // function.
                    SharePreviewBottomSheetContent(addedState, this, state, intent, addedState)()
                }
                is NoteState.Error -> SharePreviewBottomSheetErrorContent(state, this, intent)()
                // These states leave the window with no content.
                NoteState.Initial, NoteState.None -> Unit
            }
        }
    }

    /**
     * Opens the main app on the URL, handing on the shared intent's extras.
     */
    fun startMainActivity(intent: Intent, url: String, mimeType: String? = null) {
        // Starts from mainActivityIntent(null), copies every extra of the shared intent, and sets
        // the URL as data with the given MIME type. A null mimeType leaves the intent with no
        // type. CLEAR_TOP closes any activities above an existing main activity in its task, so
        // that activity receives the intent.
        val mainIntent = mainActivityIntent(null)
            .putExtras(intent)
            .setDataAndType(Uri.parse(url), mimeType)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Starting the main activity does not finish this one.
        startActivity(mainIntent)
    }

    /**
     * Saves the memo typed on the sheet; when that fails, a toast says so (on the main thread).
     */
    suspend fun saveMemoOrShowToast(addedNoteState: NoteState.Added, memo: String) =
        withContext(Dispatchers.Main.immediate) {
            // Main.immediate runs without a redispatch when already on the main thread. Any
            // Exception from updateMemo is swallowed after the toast, so the caller carries on as
            // if the save returned.
            try {
                viewModel.updateMemo(addedNoteState.noteId, memo)
            } catch (e: Exception) {
                // Using the application context lets the toast still show if the activity finishes
                // right after the call.
                Toast.makeText(applicationContext, R.string.note_memo_save_failed, Toast.LENGTH_SHORT).show()
            }
        }
}

/**
 * Full-width banner; Crop scales the drawable to cover its bounds and cuts off the overflow
 * instead of letterboxing.
 */
@Composable
private fun BannerImage() {
    Image(
        painter = painterResource(R.drawable.share_preview_bg_banner),
        contentDescription = "Banner Image",
        modifier = Modifier.fillMaxWidth(),
        contentScale = ContentScale.Crop
    )
}

/**
 * The button and its icon share one 24dp size. Passing enabled as false blocks further taps once
 * the sheet is exiting.
 */
@Composable
private fun CloseButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    enabled: Boolean
) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(24.dp),
        enabled = enabled
    ) {
        Icon(
            painter = painterResource(R.drawable.icon_note_close_x),
            contentDescription = "Close",
            modifier = Modifier.size(24.dp),
            tint = colorResource(R.color.ldsg_gray_alpha_900)
        )
    }
}

/**
 * The disabled colours equal the enabled ones, so while loading the button keeps its look but
 * ignores taps because enabled is tied to !loading. The spinner replaces the label text.
 */
@Composable
private fun GoToNoteButton(
    @StringRes textResId: Int,
    loading: Boolean,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
        enabled = !loading,
        colors = ButtonDefaults.buttonColors(
            containerColor = colorResource(R.color.lsds_green_600),
            contentColor = colorResource(R.color.white),
            disabledContainerColor = colorResource(R.color.lsds_green_600),
            disabledContentColor = colorResource(R.color.white)
        )
    ) {
        if (loading) {
            NoteButtonLoadingIcon()
        } else {
            Text(text = stringResource(textResId))
        }
    }
}

/**
 * Turns 0 to 360 degrees over 1000 ms with linear easing. Restart jumps back to 0, which looks the
 * same as 360, so the icon spins smoothly at one turn per second.
 */
@Composable
private fun NoteButtonLoadingIcon() {
    val transition = rememberInfiniteTransition(label = "note_button_loading_rotation")
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "note_button_loading_rotation"
    )

    Icon(
        painter = painterResource(R.drawable.icon_note_button_loading),
        contentDescription = null,
        modifier = Modifier
            .size(19.dp)
            .rotate(rotation),
        tint = colorResource(R.color.white)
    )
}

/**
 * Coil shows the placeholder while loading, the error drawable on failure, and the fallback when
 * url is null. The clip and the 3%-alpha black background show behind transparent images.
 */
@Composable
private fun NoteImage(url: String?) {
    val shape = RoundedCornerShape(8.dp)
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier
            .size(100.dp)
            .clip(shape)
            .background(
                color = colorResource(R.color.black).copy(alpha = 0.03f),
                shape = shape
            ),
        placeholder = painterResource(R.drawable.icon_product_placeholder),
        error = painterResource(R.drawable.icon_product_placeholder),
        fallback = painterResource(R.drawable.icon_product_placeholder),
        contentScale = ContentScale.Crop
    )
}

/**
 * length comes from String.length, so it counts UTF-16 units; an emoji made of a surrogate pair
 * counts as 2.
 */
@Composable
private fun NoteLengthCounter(length: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = stringResource(R.string.note_length_counter, length),
            style = ThemedTextStyle.bodyXsComfortableRegular.copy(
                color = colorResource(R.color.ldsg_gray_500)
            )
        )
    }
}

/**
 * Stateless: the caller holds the text. onFocusChanged is chained after the caller's modifier and
 * reports every focus change, gains and losses alike. The label is used as a placeholder, so it
 * shows only while the field is empty and disappears rather than floating.
 */
@Composable
private fun NoteOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    label: String,
    onFocus: (FocusState) -> Unit
) {
    val shape = RoundedCornerShape(8.dp)
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.onFocusChanged(onFocus),
        textStyle = ThemedTextStyle.bodyMdComfortableRegular.copy(
            color = colorResource(R.color.ldsg_gray_700)
        ),
        placeholder = { Text(text = label) },
        shape = shape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = colorResource(R.color.lsds_green_600),
            unfocusedBorderColor = colorResource(R.color.ldsg_gray_200)
        )
    )
}

/**
 * Runs the auto-close countdown while it is shown and the user has not interacted,
 * and returns the bounded progress and the remaining seconds.
 */
@Composable
private fun rememberAutoCloseCountdown(
    userInteracted: Boolean,
    shouldShowCountdown: Boolean,
    durationMs: Long,
    tickMs: Long,
    onTimeout: () -> Unit
): Pair<Float, Int> {
    // Both values survive recomposition and are not reset when the effect restarts, so after an
    // interaction the progress stays where it stopped.
    var progress by remember { mutableFloatStateOf(0f) }
    // Starts at durationMs / 1000, e.g. 3000 / 1000 = 3, so the label reads 3 before the first
    // tick.
    var remainingSeconds by remember { mutableIntStateOf((durationMs / 1000).toInt()) }
    // When either key changes, the running loop is cancelled and the block restarts. It returns at
    // once if the user has interacted or the countdown is hidden, so a touch stops the countdown
    // for as long as userInteracted stays true.
    LaunchedEffect(userInteracted, shouldShowCountdown) {
        if (userInteracted || !shouldShowCountdown) return@LaunchedEffect
        var elapsedMs = 0L
        // With 3000 ms and 30 ms ticks this loops 100 times, and elapsedMs ends at exactly 3000.
        while (elapsedMs < durationMs) {
            delay(tickMs)
            elapsedMs += tickMs
            // E.g. at 1500 ms, 1500 / 3000 = 0.5.
            progress = elapsedMs.toFloat() / durationMs
            // Ceiling division to whole seconds: at 30 ms, (2970 + 999) / 1000 = 3; at 1980 ms it
            // gives 2; at 2010 ms, 1; at 3000 ms, 0.
            remainingSeconds = ((durationMs - elapsedMs + 999) / 1000).toInt()
        }
        // Reached only if the loop finishes uncancelled: cancellation makes delay throw, which
        // skips this call.
        onTimeout()
    }
    // The clamps cover a tick that does not divide the duration evenly, where the last step
    // overshoots durationMs.
    return progress.coerceIn(0f, 1f) to remainingSeconds.coerceAtLeast(0)
}

/**
 * A full-screen dimmed overlay with the sheet at the bottom filling 80% of the height. Both
 * callbacks are suspend functions that receive the memo text as it stands when the exit happens.
 */
@Composable
fun SharePreviewBottomSheet(
    state: SharePreviewBottomSheetState,
    onPrimaryAction: suspend (String) -> Unit,
    onCancel: suspend (String) -> Unit
) {
    val isError = state is SharePreviewBottomSheetState.Error
    val showActionButton = state.hasActionButton
    // Keyed on state.memo, so a new memo from the state replaces whatever was typed; a null memo
    // starts empty.
    val noteText = remember(state.memo) { mutableStateOf(state.memo ?: "") }
    // Not keyed, so once set the flag survives state changes for as long as this composable stays
    // composed.
    val userInteracted = remember { mutableStateOf(false) }
    // The scope belongs to this composition, so launched exit callbacks are cancelled if the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()
    val isExiting = remember { mutableStateOf(false) }
    // The first exit wins and later ones return early. isExiting is never reset, so from then on
    // the controls stay disabled and the countdown stays off. Launching lets suspend callbacks run
    // from plain click handlers.
    fun handleExit(onComplete: suspend (String) -> Unit) {
        if (isExiting.value) return
        isExiting.value = true
        scope.launch { onComplete(noteText.value) }
    }
    // The visible countdown needs all three conditions, and the effect below receives
    // userInteracted separately, so the label and bar hide at the same moment the loop stops.
    val showCountdown = state.shouldShowCountdown && !userInteracted.value && !isExiting.value
    // A timeout behaves like tapping close: it calls onCancel with the current text through the
    // same guard.
    val (boundedProgress, remainingSeconds) = rememberAutoCloseCountdown(
        userInteracted = userInteracted.value,
        shouldShowCountdown = state.shouldShowCountdown && !isExiting.value,
        durationMs = AUTO_CLOSE_DELAY_MS,
        tickMs = AUTO_CLOSE_TICK_MS,
        onTimeout = { handleExit(onCancel) }
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                color = colorResource(R.color.share_preview_background_overlay),
                shape = RectangleShape
            )
            .navigationBarsPadding() // keep the sheet above the navigation bar
            .imePadding(), // keep the sheet above the keyboard
        contentAlignment = Alignment.BottomCenter
    ) {
        // Drawn before the Surface and filling the whole area, this box receives taps that land
        // outside the sheet.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable(
                    // any space in overlay above sheet should close the preview
                    enabled = !isExiting.value,
                    onClick = { handleExit(onCancel) }
                )
        )
        // The ripple-free clickable makes any tap inside the sheet count as interaction, which
        // stops the countdown. On error sheets a tap does not set the flag, so any countdown there
        // keeps running.
        Surface(
            modifier = Modifier
                .fillMaxHeight(0.8f)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = !isExiting.value,
                    onClick = { if (!isError) userInteracted.value = true }
                ),
            shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
            color = Color.White,
            shadowElevation = 0.dp
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .background(
                            color = colorResource(R.color.lsds_green_600),
                            shape = RectangleShape
                        ),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // In this end-aligned row the countdown label sits just left of the close
                    // button.
                    if (showCountdown) {
                        Text(
                            text = stringResource(
                                R.string.note_share_preview_auto_close,
                                remainingSeconds
                            ),
                            modifier = Modifier.padding(start = 16.dp),
                            style = ThemedTextStyle.bodyXsComfortableRegular.copy(
                                color = colorResource(R.color.white).copy(alpha = 0.7f)
                            )
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                    }
                    CloseButton(
                        modifier = Modifier.padding(start = 0.dp, top = 16.dp, end = 16.dp, bottom = 16.dp),
                        onClick = { handleExit(onCancel) },
                        enabled = !isExiting.value
                    )
                }
                if (showCountdown) {
                    // The lambda reads boundedProgress, so the bar fills from 0 to 1 over the
                    // auto-close delay.
                    LinearProgressIndicator(
                        progress = { boundedProgress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(2.dp),
                        color = colorResource(R.color.white).copy(alpha = 0.7f),
                        trackColor = colorResource(R.color.lsds_green_600)
                    )
                }
                Box(
                    modifier = Modifier
                        .background(
                            color = colorResource(R.color.white),
                            shape = RectangleShape
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Adding shows only a centred spinner; every other state shares the layout
                    // below, which reads imageUrl, titleResId and actionTextResId from the state.
                    when (state) {
                        is SharePreviewBottomSheetState.Adding -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = colorResource(R.color.ldsg_gray_350),
                                    strokeWidth = 1.8.dp
                                )
                            }
                        }
                        else -> Column(
                            modifier = Modifier
                                .fillMaxHeight(1f)
                                .verticalScroll(rememberScrollState()),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            BannerImage()

                            Spacer(modifier = Modifier.height(2.dp))

                            // ShoppingAppIcon is drawn after the image, so it sits on top, and the
                            // -4dp offset makes it overhang the image's top-left corner.
                            Box(contentAlignment = Alignment.TopStart) {
                                NoteImage(url = state.imageUrl)
                                ShoppingAppIcon(
                                    Modifier.offset(x = (-4).dp, y = (-4).dp)
                                )
                            }

                            Spacer(modifier = Modifier.height(16.dp))

                            // Error titles get 16dp side padding and no icon; other titles are
                            // preceded by the note icon.
                            Row(
                                modifier = if (isError) Modifier.padding(horizontal = 16.dp) else Modifier,
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                if (!isError) {
                                    ShoppingNoteIcon()
                                    Spacer(modifier = Modifier.width(4.dp))
                                }
                                Text(
                                    text = stringResource(state.titleResId),
                                    style = ThemedTextStyle.headlineSmComfortable.copy(
                                        color = colorResource(R.color.ldsg_gray_900)
                                    )
                                )
                            }

                            // The memo field and counter appear only for non-error states. In an
                            // error state noteText keeps its initial memo and is still passed to
                            // the callbacks.
                            if (!isError) {
                                Spacer(modifier = Modifier.height(16.dp))

                                NoteOutlinedTextField(
                                    value = noteText.value,
                                    onValueChange = { noteText.value = it },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(110.dp)
                                        .padding(horizontal = 16.dp),
                                    label = stringResource(R.string.note_hint_start_writing),
                                    onFocus = { focusState ->
                                        if (focusState.isFocused) userInteracted.value = true
                                    }
                                )

                                Spacer(modifier = Modifier.height(6.dp))

                                NoteLengthCounter(noteText.value.length)
                            }

                            Spacer(Modifier.weight(1f)) // Adds space between content and button, and ensures the button stays at the bottom of the bottom sheet when content is short

                            // Whether the button appears comes from state.hasActionButton.
                            if (showActionButton) {
                                GoToNoteButton(
                                    textResId = state.actionTextResId,
                                    loading = isExiting.value,
                                    onClick = { handleExit(onPrimaryAction) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ShoppingAppIcon(modifier: Modifier) {
    Image(
        painter = painterResource(R.drawable.icon_shopping),
        contentDescription = "Shopping Note Icon",
        modifier = modifier.size(36.dp)
    )
}

@Composable
private fun ShoppingNoteIcon() {
    Icon(
        painter = painterResource(R.drawable.icon_shopping_note),
        contentDescription = "Shopping Note Icon",
        modifier = Modifier.size(24.dp),
        tint = colorResource(R.color.ldsg_gray_900)
    )
}

/**
 * 3000 / 30 gives 100 progress updates before the sheet closes itself.
 */
private const val AUTO_CLOSE_DELAY_MS = 3_000L
private const val AUTO_CLOSE_TICK_MS = 30L

/**
 * Throws IllegalStateException for None, Initial and ToBeAdded. SharePreviewActivity calls it only
 * for Added, which it renders without going through these branches.
 */
fun NoteState.toBottomSheetState(): SharePreviewBottomSheetState =
    when (this) {
        NoteState.None, NoteState.Initial ->
            error("This state does not render the share preview bottom sheet")
        NoteState.Adding -> SharePreviewBottomSheetState.Adding
        is NoteState.Added -> {
            SharePreviewBottomSheetState.Added(
                noteUrl = this.noteUrl,
                notePreviewMimeType = if (isExisting) {
                    "text/x-line-shopping-note-preview-url-existing"
                } else {
                    "text/x-line-shopping-note-preview-url-new"
                },
                titleResId = if (isExisting) {
                    R.string.note_duplicate_exists
                } else {
                    R.string.note_added
                },
                imageUrl = this.imageUrl,
                memo = this.memo
            )
        }
        is NoteState.Error -> SharePreviewBottomSheetState.Error(this.type)
        is NoteState.ToBeAdded ->
            error("ToBeAdded does not render the share preview bottom sheet")
    }
