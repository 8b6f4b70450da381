package com.linecorp.shopping_flutter.secure_information.framework.preference

import android.content.Context
import android.content.SharedPreferences

/**
 * The main app's (Flutter) shared preferences, where it keeps the login cookie as JSON and the
 * device push token.
 */
class SecureInformationPreferenceStorageImpl(context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    val authenticationCookieJson: String?
        get() = sharedPreferences.getString("flutter.authentication_cookie", null)

    val devicePushToken: String?
        get() = sharedPreferences.getString("flutter.device_push_token", null)
}
