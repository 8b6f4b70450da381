package com.linecorp.shopping_flutter.config.framework.preference

import android.content.SharedPreferences

/**
 * Keeps the last downloaded config as the JSON of LandPressConfigPreferenceEntry.
 */
class LandPressPreferenceStorageImpl(val sharedPreferences: SharedPreferences) {
    var landPressConfigJson: String?
        get() = sharedPreferences.getString("land_press_config", null)
        set(value) = sharedPreferences.edit().putString("land_press_config", value).apply()
}
