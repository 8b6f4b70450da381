/*
 * Reports to the repository which widget types are placed. It sends them with the login cookie and
 * device push token that the main app keeps in its preferences.
 */
package com.linecorp.shopping_flutter.bonus_calendar.adapter.presenter

import com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.BonusCalendarRepositoryImpl
import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.WidgetType
import com.linecorp.shopping_flutter.secure_information.adapter.SecureInformationRepositoryImpl

class BonusCalendarLoggingViewModel(
    private val repository: BonusCalendarRepositoryImpl,
    private val secureInformationRepository: SecureInformationRepositoryImpl
) {
    /**
     * Records which widget types are placed (those with a count above zero).
     */
    suspend fun logWidgetEnabled(widgetCounts: Map<WidgetType, Int>) {
        // A missing push token is sent as an empty string, while a missing cookie stays null. For
        // example, counts of {LIGHT=2, PRO=0} send only {LIGHT}.
        repository.logWidgetEnabled(
            secureInformationRepository.getAuthenticationCookie(),
            secureInformationRepository.getDevicePushToken().orEmpty(),
            widgetCounts.filterValues { it > 0 }.keys
        )
    }
}
