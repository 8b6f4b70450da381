/*
 * A kotlinx-serializable enum with the same two constants as WidgetType.
 */
package com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.remote

import kotlinx.serialization.Serializable

@Serializable
enum class WidgetTypeDto {
    LIGHT,
    PRO
}
