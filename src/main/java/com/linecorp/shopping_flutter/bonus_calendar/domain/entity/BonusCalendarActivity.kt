/*
 * Pairs a list of merchants with the single date they belong to.
 */
package com.linecorp.shopping_flutter.bonus_calendar.domain.entity

import java.time.LocalDate

data class BonusCalendarActivity(val merchants: List<BonusCalendarMerchant>, val date: LocalDate) {
}
