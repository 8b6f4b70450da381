/*
 * The two widget kinds; keys of the placed-widget id map.
 */
package com.linecorp.shopping_flutter.bonus_calendar.domain.entity

enum class WidgetType {
    LIGHT,
    PRO
}
