/*
 * Serializable record describing one merchant's reward window and point detail; every field is
 * required when decoding, since none has a default value.
 */
package com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.remote

import kotlinx.serialization.Serializable

@Serializable
data class BonusCalendarMerchantDto(
    val rewardStartTime: Long,
    val rewardEndTime: Long,
    val shopId: Long,
    val merchantId: Long,
    val merchantName: String,
    val pointDetail: BonusCalendarPointDetailDto,
    val imageUrl: String
)
