/*
 * Serializable request reporting the given widget type as installed under a fixed widget name.
 */
package com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.remote

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class WidgetStateRequestDto(
    val widgetType: WidgetTypeDto,
) {
    @Required
    val installed: Boolean = true

    @Required
    val widgetName: String = "REWARD_CALENDAR"
}
