/*
 * Holds one shared JSON decoder that skips unknown keys instead of failing.
 */
package com.linecorp.shopping_flutter.shopping_note.framework.api

import kotlinx.serialization.json.Json

object UpdateShoppingNoteMemoResponseParser {
    val json = Json { ignoreUnknownKeys = true }
}
