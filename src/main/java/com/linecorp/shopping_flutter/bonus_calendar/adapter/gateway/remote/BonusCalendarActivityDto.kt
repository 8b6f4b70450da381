/*
 * Serializable record pairing a Long date with the reward merchants listed under it.
 */
package com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.remote

import kotlinx.serialization.Serializable

@Serializable
data class BonusCalendarActivityDto(
    val calendarRewardMerchants: List<BonusCalendarMerchantDto>,
    val date: Long
)
