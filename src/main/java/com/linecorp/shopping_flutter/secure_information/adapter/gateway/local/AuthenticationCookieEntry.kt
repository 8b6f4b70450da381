/*
 * Serializable session cookie record; its expiration time is kept as a plain string, not a parsed
 * date.
 */
package com.linecorp.shopping_flutter.secure_information.adapter.gateway.local

import kotlinx.serialization.Serializable

@Serializable
data class AuthenticationCookieEntry(
    val sessionId: String,
    val userId: String,
    val expirationDateTime: String
)
