/*
 * Why adding a note failed: the note limit was reached, or anything else.
 */
package com.linecorp.shopping_flutter.share_preview.adapter.presenter

enum class NoteErrorType {
    ExceedMaxCount,
    Generic
}
