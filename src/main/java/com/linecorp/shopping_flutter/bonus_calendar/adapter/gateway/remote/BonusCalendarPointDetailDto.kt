/*
 * Serializable carrier for two point amounts, calculated and previous, both held as doubles.
 */
package com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.remote

import kotlinx.serialization.Serializable

@Serializable
data class BonusCalendarPointDetailDto(
    val calculatedAmount: Double,
    val previousAmount: Double,
)
