package com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.remote

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Neither constructor field has a default, so decoding fails when either is absent.
 */
@Serializable
data class AppWidgetRecordRequestDto(
    val devicePushToken: String,
    val widgetStates: List<WidgetStateRequestDto>
) {
    // Always written and required on input; not part of equals/hashCode/toString
    @Required
    val platform: String = "ANDROID"
}
