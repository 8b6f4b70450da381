/*
 * Turns a bonus calendar activity into a serializable form with converted merchants and a numeric
 * date.
 */
package com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.local

import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.BonusCalendarActivity
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class BonusCalendarActivityPreferenceEntry(
    val merchants: List<BonusCalendarMerchantPreferenceEntry>,
    val date: Long,
) {
    /**
     * The date is stored as epoch milliseconds of its midnight in the device's default time zone.
     */
    constructor(
        entity: BonusCalendarActivity
    ) : this(entity.merchants.map { BonusCalendarMerchantPreferenceEntry(it) },
        entity.date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
}
