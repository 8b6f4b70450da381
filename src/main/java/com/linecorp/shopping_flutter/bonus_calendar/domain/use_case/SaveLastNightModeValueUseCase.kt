package com.linecorp.shopping_flutter.bonus_calendar.domain.use_case

import com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.BonusCalendarRepositoryImpl

/**
 * The night mode that the widgets were last drawn in, stored under "night_mode".
 */
class SaveLastNightModeValueUseCase(val repository: BonusCalendarRepositoryImpl) {
    operator fun invoke(nightMode: Int) {
        repository.preferenceStorage.sharedPreferencesEditor.putInt("night_mode", nightMode).apply()
    }
}
