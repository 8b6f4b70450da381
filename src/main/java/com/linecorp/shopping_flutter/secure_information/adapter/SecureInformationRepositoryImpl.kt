/*
 * Reads the main app's stored login cookie and push token, decoding the cookie JSON into the
 * domain type.
 */
package com.linecorp.shopping_flutter.secure_information.adapter

import com.linecorp.shopping_flutter.secure_information.adapter.gateway.local.AuthenticationCookieEntry
import com.linecorp.shopping_flutter.secure_information.domain.entity.AuthenticationCookie
import com.linecorp.shopping_flutter.secure_information.framework.preference.SecureInformationPreferenceStorageImpl
import kotlinx.serialization.json.Json

class SecureInformationRepositoryImpl(val preferenceStorage: SecureInformationPreferenceStorageImpl) {
    /**
     * Null when the main app has stored no cookie (not logged in) or what it stored does not decode.
     */
    fun getAuthenticationCookie(): AuthenticationCookie? {
        val json = preferenceStorage.authenticationCookieJson ?: return null
        // A decode failure becomes null instead of throwing, so callers treat bad data as logged
        // out.
        val entry = runCatching { Json.decodeFromString(AuthenticationCookieEntry.serializer(), json) }
            .getOrNull() ?: return null
        // The expiration is passed through as stored text and is not checked here.
        return AuthenticationCookie(entry.sessionId, entry.userId, entry.expirationDateTime)
    }

    /**
     * Null when the main app has stored no token.
     */
    fun getDevicePushToken(): String? = preferenceStorage.devicePushToken
}
