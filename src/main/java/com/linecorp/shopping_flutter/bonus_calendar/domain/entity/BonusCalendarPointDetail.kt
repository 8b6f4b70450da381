/*
 * Holds two point amounts, a calculated one and a previous one.
 */
package com.linecorp.shopping_flutter.bonus_calendar.domain.entity

data class BonusCalendarPointDetail(val calculatedAmount: Double, val previousAmount: Double)
