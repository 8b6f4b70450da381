/*
 * A shopping note with its preview URL, an optional memo and image, and a flag marking a note that
 * already existed.
 */
package com.linecorp.shopping_flutter.shopping_note.domain.entity

data class ShoppingNote(
    val isExisting: Boolean,
    val id: String,
    val notePreviewUrl: String,
    val memo: String?,
    val imageUrl: String?,
) {
    // Hash and string form list isExisting last, after the other properties.
    override fun hashCode(): Int {
        // Starts from the id hash and folds in each field times 31; a null memo or imageUrl adds
        // 0.
        var hash = id.hashCode()
        hash = hash * 31 + notePreviewUrl.hashCode()
        hash = hash * 31 + (memo?.hashCode() ?: 0)
        hash = hash * 31 + (imageUrl?.hashCode() ?: 0)
        return hash * 31 + isExisting.hashCode()
    }

    override fun toString(): String =
        "ShoppingNote(id=$id, notePreviewUrl=$notePreviewUrl, memo=$memo, imageUrl=$imageUrl, isExisting=$isExisting)"
}
