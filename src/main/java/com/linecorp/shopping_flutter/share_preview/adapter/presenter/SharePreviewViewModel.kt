/*
 * Drives the share sheet's note flow. addNote moves a state flow from Initial to None, checks
 * login and the feature toggle, then goes either to ToBeAdded or through Adding to Added or Error.
 * The cookie found there is kept for updateMemo, so updateMemo works only after addNote has
 * reached the Adding step.
 */
package com.linecorp.shopping_flutter.share_preview.adapter.presenter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.linecorp.shopping_flutter.config.domain.use_case.GetLandPressConfigUseCase
import com.linecorp.shopping_flutter.secure_information.domain.entity.AuthenticationCookie
import com.linecorp.shopping_flutter.secure_information.domain.use_case.GetAuthenticationCookieUseCase
import com.linecorp.shopping_flutter.shopping_note.domain.entity.ShoppingNoteError
import com.linecorp.shopping_flutter.shopping_note.domain.use_case.AddShoppingNoteUseCase
import com.linecorp.shopping_flutter.shopping_note.domain.use_case.UpdateShoppingNoteMemoUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SharePreviewViewModel(
    private val getLandPressConfigUseCase: GetLandPressConfigUseCase,
    private val getAuthenticationCookieUseCase: GetAuthenticationCookieUseCase,
    private val addShoppingNoteUseCase: AddShoppingNoteUseCase,
    private val updateShoppingNoteMemoUseCase: UpdateShoppingNoteMemoUseCase
) : ViewModel() {
    private val _noteState = MutableStateFlow<NoteState>(NoteState.Initial)
    val noteState: StateFlow<NoteState> = _noteState.asStateFlow()

    private var cookie: AuthenticationCookie? = null

    /**
     * Saves the shared URL as a note. Without a login cookie, or with the shopping-note toggle
     * off, the URL is left to the main app (ToBeAdded). Runs once; later calls do nothing.
     */
    fun addNote(sharedUrl: String) {
        if (_noteState.value != NoteState.Initial) return
        // Leaving Initial at once, before the coroutine starts, is what makes repeated calls
        // return early.
        _noteState.value = NoteState.None
        viewModelScope.launch {
            val cookie = getAuthenticationCookieUseCase()
            // The config is fetched only when a cookie exists, and it falls back to the stored
            // toggle or off.
            if (cookie == null || !getLandPressConfigUseCase().shoppingNoteConfig.isEnabled) {
                _noteState.value = NoteState.ToBeAdded(sharedUrl)
                return@launch
            }
            this@SharePreviewViewModel.cookie = cookie
            _noteState.value = NoteState.Adding
            // The state stays Adding while the add call suspends; the result is assigned only
            // after it returns.
            _noteState.value = try {
                val note = addShoppingNoteUseCase(cookie, sharedUrl)
                NoteState.Added(note.id, note.notePreviewUrl, note.memo, note.imageUrl, note.isExisting)
            } catch (e: ShoppingNoteError.ExceedMaxCount) {
                NoteState.Error(NoteErrorType.ExceedMaxCount)
            } catch (e: Exception) {
                NoteState.Error(NoteErrorType.Generic)
            }
        }
    }

    /**
     * Saves the memo of the added note; throws when the update fails.
     */
    suspend fun updateMemo(noteId: String, memo: String) {
        // Throws IllegalStateException when no cookie was kept, that is when addNote never reached
        // Adding.
        updateShoppingNoteMemoUseCase(checkNotNull(cookie), noteId, memo)
    }
}
