/*
 * Copies a bonus calendar merchant into a serializable form with numeric reward times, a nested
 * point detail entry and the image's network URL as text.
 */
package com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.local

import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.BonusCalendarMerchant
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class BonusCalendarMerchantPreferenceEntry(
    val rewardStartTime: Long,
    val rewardEndTime: Long,
    val shopId: Long,
    val merchantId: Long,
    val merchantName: String,
    val pointDetail: BonusCalendarPointDetailPreferenceEntry,
    val imageUrl: String
) {
    /**
     * Reward times are read in the device's default time zone, so the stored milliseconds depend
     * on that zone.
     */
    constructor(entity: BonusCalendarMerchant) : this(
        entity.rewardStartTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
        entity.rewardEndTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
        entity.shopId,
        entity.merchantId,
        entity.merchantName,
        BonusCalendarPointDetailPreferenceEntry(entity.pointDetail),
        entity.imageData.networkUrl.toString()
    )
}
