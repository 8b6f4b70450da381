package com.linecorp.shopping_flutter.bonus_calendar.adapter.presenter

import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.BonusCalendarActivity

sealed class BonusCalendarUiState {
    data object Loading : BonusCalendarUiState()
    data class Error(val exception: Exception) : BonusCalendarUiState()
    data class Success(val bonusCalendarActivities: List<BonusCalendarActivity>) : BonusCalendarUiState() {
        /**
         * Returns the number of merchants in the first (today's) activity, or 0 when there is none.
         */
        val todayOngoingMerchantCount: Int
            get() = bonusCalendarActivities.firstOrNull()?.merchants?.size ?: 0

        /**
         * Returns the bonusCalendarActivities with the first merchant of the first (today's) activity removed.
         */
        val activitiesExceptTodayFirstMerchant: List<BonusCalendarActivity>
            get() = bonusCalendarActivities.mapIndexed { index, activity ->
                if (index == 0) {
                    // drop(1) returns an empty list when there are no merchants, so this never
                    // throws; for example, merchants [A, B, C] become [B, C]. Later activities
                    // keep all their merchants.
                    activity.copy(merchants = activity.merchants.drop(1))
                } else {
                    activity
                }
            }
    }
}
