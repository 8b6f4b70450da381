/*
 * Opens the widgets' private preferences file.
 */
package com.linecorp.shopping_flutter.bonus_calendar.framework.preference

import android.content.Context
import android.content.SharedPreferences

class BonusCalendarPreferenceStorageImpl(context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("bonus_calendar_prefs", Context.MODE_PRIVATE)

    /**
     * Each read returns a new editor, so a write must be chained and applied on the same instance.
     */
    val sharedPreferencesEditor: SharedPreferences.Editor
        get() = sharedPreferences.edit()
}
