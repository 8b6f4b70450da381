/*
 * Holds one merchant's reward start and end date-times, shop and merchant ids, name, point amounts
 * and image.
 */
package com.linecorp.shopping_flutter.bonus_calendar.domain.entity

import java.time.LocalDateTime

data class BonusCalendarMerchant(
        val rewardStartTime: LocalDateTime,
        val rewardEndTime: LocalDateTime,
        val shopId: Long,
        val merchantId: Long,
        val merchantName: String,
        val pointDetail: BonusCalendarPointDetail,
        val imageData: ImageData
)
