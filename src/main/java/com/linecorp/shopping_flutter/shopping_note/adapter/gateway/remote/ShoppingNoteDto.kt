package com.linecorp.shopping_flutter.shopping_note.adapter.gateway.remote

import com.linecorp.shopping_flutter.shopping_note.domain.entity.ShoppingNote
import kotlinx.serialization.Serializable

@Serializable
data class ShoppingNoteDto(
    val id: String,
    val notePreviewUrl: String,
    val memo: String? = null,
    val ecacProductInfo: EcacProductInfoDto? = null,
    val unknownProductInfo: UnknownProductInfoDto? = null,
) {

    /**
     * The ecac product image takes priority over the unknown-product image; if both are null or
     * absent, imageUrl is null. isExisting is always false here.
     */
    fun toShoppingNote(): ShoppingNote =
        ShoppingNote(
            isExisting = false,
            id = id,
            notePreviewUrl = notePreviewUrl,
            memo = memo,
            imageUrl = ecacProductInfo?.product?.imageUrl
                ?: unknownProductInfo?.imageUrl
        )
}
