/*
 * Runs three GraphQL operations on shopping notes through the shared GraphQLClient, each
 * authenticated with the caller's cookie: creating a note from a URL, fetching a note, and
 * updating its memo. Each method puts its arguments in a JSONObject of variables, sends the query,
 * and parses the raw response string into a JsonElement tree. It then checks that "data" and the
 * operation's own field are present and not JSON null before it decodes or returns. A missing
 * result throws IllegalStateException through error(), with the server's "errors" array in the
 * message. Creation first maps some error extensions to result variants.
 */
package com.linecorp.shopping_flutter.shopping_note.framework.api

import com.linecorp.shopping_flutter.common.GraphQLClient
import com.linecorp.shopping_flutter.secure_information.domain.entity.AuthenticationCookie
import com.linecorp.shopping_flutter.shopping_note.adapter.gateway.remote.CreateShoppingNoteFromUrlResultDto
import com.linecorp.shopping_flutter.shopping_note.adapter.gateway.remote.ShoppingNoteDto
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

/**
 * Holds no state of its own, so calls share nothing but the GraphQLClient.instance singleton.
 */
class ShoppingNoteApiServiceImpl {
    /**
     * Returns Created when the mutation yields a note; otherwise tries Existing, then
     * ExceedMaxCount, then throws.
     */
    suspend fun createShoppingNoteFromUrl(
        cookie: AuthenticationCookie,
        url: String,
    ): CreateShoppingNoteFromUrlResultDto {
        val variables = JSONObject().apply {
            put("url", url)
        }
        val response: String = GraphQLClient.instance.query(
            query = """mutation CreateShoppingNoteFromUrl(${'$'}url: String!) {
    createShoppingNoteFromUrl(url: ${'$'}url) {
        id
        notePreviewUrl
        ... on ShoppingNoteEcac {
            ecacProductInfo {
                product {
                    imageUrl
                }
            }
        }
        ... on ShoppingNoteUnknown {
            unknownProductInfo {
                imageUrl
            }
        }
    }
}""",
            variables = variables,
            cookie = cookie,
        )
        val json = CreateShoppingNoteFromUrlResponseParser.json
        val responseJson = json.decodeFromString<JsonElement>(response)

        // The safe cast turns a missing or non-object "data" into null, but jsonObject on the root
        // still throws if the response root is not an object.
        val dataObject = responseJson.jsonObject["data"] as? JsonObject
        val createObject = dataObject?.get("createShoppingNoteFromUrl")
        // A field sent as JSON null comes back as JsonNull, not Kotlin null, so both checks are
        // needed.
        return if (dataObject != null && createObject != null && createObject !is JsonNull) {
            // The whole data object is decoded because the wrapper DTO holds the note under
            // createShoppingNoteFromUrl.
            val responseDto = json.decodeFromJsonElement(
                CreateShoppingNoteFromUrlResponseParser.CreateShoppingNoteResponseDto.serializer(),
                dataObject
            )
            CreateShoppingNoteFromUrlResultDto.Created(responseDto.createShoppingNoteFromUrl)
        } else {
            val errors = responseJson.jsonObject["errors"] as? JsonArray

            // No note was created: look in the error extensions for an already existing note,
            // then for the max-count error code.
            errors?.firstNotNullOfOrNull { err ->
                val ext = (err as? JsonObject)?.get("extensions") as? JsonObject ?: return@firstNotNullOfOrNull null
                // jsonPrimitive throws if the value is an object or array, contentOrNull maps JSON
                // null to null, and the blank filter stops an empty id from becoming Existing.
                val existingNoteId = ext["existingNoteId"]?.jsonPrimitive
                    ?.contentOrNull
                    ?.takeIf { it.isNotBlank() }
                existingNoteId?.let { CreateShoppingNoteFromUrlResultDto.Existing(it) }
            }
                ?: errors?.firstNotNullOfOrNull { err ->
                    val ext = (err as? JsonObject)?.get("extensions") as? JsonObject ?: return@firstNotNullOfOrNull null
                    val code = ext["code"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                    // Only an exact match to EXCEED_MAX_COUNT counts; any other code falls through
                    // to error().
                    if (code == "EXCEED_MAX_COUNT") CreateShoppingNoteFromUrlResultDto.ExceedMaxCount else null
                }
                ?: error("createShoppingNoteFromUrl returned null. errors=${responseJson.jsonObject["errors"]}")
        }
    }

    /**
     * The query selects fields only inside the ShoppingNoteEcac fragment and never asks for id, so
     * the DTO's id comes from the noteId argument.
     */
    suspend fun fetchShoppingNote(
        cookie: AuthenticationCookie,
        noteId: String
    ): ShoppingNoteDto {
        val variables = JSONObject().apply {
            put("noteId", noteId)
        }
        val response: String = GraphQLClient.instance.query(
            query = """query ShoppingNote(${'$'}noteId: String!) {
    shoppingNote(noteId: ${'$'}noteId) {
        ... on ShoppingNoteEcac {
            memo
            notePreviewUrl
            ecacProductInfo {
                product {
                    imageUrl
                }
            }
        }
    }
}""",
            variables = variables,
            cookie = cookie,
        )
        val json = ShoppingNoteResponseParser.json
        val responseJson = json.decodeFromString<JsonElement>(response)

        val dataObject = responseJson.jsonObject["data"] as? JsonObject
        val shoppingNoteObject = dataObject?.get("shoppingNote")
        // Any other note type matches no fragment, so the server returns an empty object rather
        // than null and the check passes; decoding then depends on the DTO's defaults.
        if (dataObject == null || shoppingNoteObject == null || shoppingNoteObject is JsonNull) {
            error("shoppingNote returned null. errors=${responseJson.jsonObject["errors"]}")
        }

        val responseDto = json.decodeFromJsonElement(
            ShoppingNoteResponseParser.ShoppingNoteResponseDto.serializer(),
            dataObject
        )
        val shoppingNote = responseDto.shoppingNote

        return ShoppingNoteDto(
            id = noteId,
            notePreviewUrl = shoppingNote.notePreviewUrl,
            memo = shoppingNote.memo,
            ecacProductInfo = shoppingNote.ecacProductInfo
        )
    }

    /**
     * Returns nothing. Success only means the mutation field came back non-null, and the returned
     * id is never read.
     */
    suspend fun updateShoppingNoteMemo(
        cookie: AuthenticationCookie,
        noteId: String,
        memo: String
    ) {
        val variables = JSONObject().apply {
            put("noteId", noteId)
            // memo is a non-null Kotlin String, so the nullable GraphQL memo variable always
            // receives a string value.
            put("memo", memo)
        }
        val response: String = GraphQLClient.instance.query(
            query = """mutation UpdateShoppingNoteMemo(${'$'}noteId: String!, ${'$'}memo: String) {
    updateShoppingNoteMemo(noteId: ${'$'}noteId, memo: ${'$'}memo) {
        id
    }
}""",
            variables = variables,
            cookie = cookie,
        )
        val json = UpdateShoppingNoteMemoResponseParser.json
        val responseJson = json.decodeFromString<JsonElement>(response)

        val dataObject = responseJson.jsonObject["data"] as? JsonObject
        val updateObject = dataObject?.get("updateShoppingNoteMemo")
        if (dataObject == null || updateObject == null || updateObject is JsonNull) {
            error("updateShoppingNoteMemo returned null. errors=${responseJson.jsonObject["errors"]}")
        }
    }
}
