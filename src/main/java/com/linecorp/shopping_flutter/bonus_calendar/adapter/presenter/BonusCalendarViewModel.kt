package com.linecorp.shopping_flutter.bonus_calendar.adapter.presenter

import com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.BonusCalendarRepositoryImpl
import com.linecorp.shopping_flutter.bonus_calendar.domain.use_case.SaveLastNightModeValueUseCase
import com.linecorp.shopping_flutter.secure_information.domain.use_case.GetAuthenticationCookieUseCase
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class BonusCalendarViewModel(
    private val repository: BonusCalendarRepositoryImpl,
    private val getAuthenticationCookieUseCase: GetAuthenticationCookieUseCase,
    val saveLastNightModeValueUseCase: SaveLastNightModeValueUseCase
) {
    private var state: BonusCalendarUiState = BonusCalendarUiState.Loading

    /**
     * Emits the state of the last update once, then ends.
     */
    val uiState: Flow<BonusCalendarUiState>
        get() = flowOf(state)

    /**
     * Fetches today and the following days; when the fetch fails, the days stored by the last
     * fetch are used, and when none are stored the state is Error.
     */
    suspend fun updateInNextDays(days: Int) {
        val today = LocalDate.now()
        val dates = ArrayList((0 until days).map { today.plusDays(it.toLong()) })
        state = try {
            BonusCalendarUiState.Success(repository.fetchBonusCalendarActivities(getAuthenticationCookieUseCase(), dates))
        } catch (e: Exception) {
            try {
                BonusCalendarUiState.Success(repository.loadBonusCalendarActivities(days.toUInt()))
            } catch (e: Exception) {
                BonusCalendarUiState.Error(e)
            }
        }
    }
}
