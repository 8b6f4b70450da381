package com.linecorp.shopping_flutter.secure_information.domain.entity

/**
 * The login session that the main app stores; sent as the Cookie header of API calls.
 */
data class AuthenticationCookie(
    val sessionId: String,
    val userId: String,
    val expirationDateTime: String
) {
    val headerValue: String
        get() = "sessionId=$sessionId; userId=$userId"
}
