/*
 * Holds a bonus calendar point detail's two amounts in a serializable form.
 */
package com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.local

import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.BonusCalendarPointDetail
import kotlinx.serialization.Serializable

@Serializable
data class BonusCalendarPointDetailPreferenceEntry(
    val calculatedAmount: Double,
    val previousAmount: Double,
) {
    /**
     * Copies both amounts unchanged, in the same order as the primary constructor.
     */
    constructor(
        entity: BonusCalendarPointDetail
    ) : this(entity.calculatedAmount, entity.previousAmount)
}
