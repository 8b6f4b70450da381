/*
 * Queries the GraphQL bonusCalendar field for a list of dates and decodes the reply into activity
 * DTOs, and also downloads raw image bytes from a URL. The parser skips fields that the DTOs do
 * not declare. Both nested response classes default to null, so a reply without data or
 * bonusCalendar still decodes and is rejected afterwards.
 */
package com.linecorp.shopping_flutter.bonus_calendar.framework.api

import com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.remote.BonusCalendarActivityDto
import com.linecorp.shopping_flutter.common.GraphQLClient
import com.linecorp.shopping_flutter.secure_information.domain.entity.AuthenticationCookie
import java.net.URL
import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

class BonusCalendarApiServiceImpl {
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class BonusCalendarResponseDto(val data: Data? = null) {
        @Serializable
        data class Data(val bonusCalendar: List<BonusCalendarActivityDto>? = null)
    }

    /**
     * One activity a requested date, in the order of the dates; a response without them throws.
     */
    suspend fun fetchBonusCalendarActivities(
        cookie: AuthenticationCookie?,
        requestDates: ArrayList<LocalDate>
    ): List<BonusCalendarActivityDto> {
        // Each date is sent as its ISO yyyy-MM-dd string inside the dates variable.
        val variables = JSONObject().put("dates", JSONArray(requestDates.map { it.toString() }))
        val response = GraphQLClient.instance.query(
            query = """query BonusCalendar(${'$'}dates: [String!]!) {
    bonusCalendar(dates: ${'$'}dates) {
        date
        calendarRewardMerchants {
            rewardStartTime
            rewardEndTime
            shopId
            merchantId
            merchantName
            imageUrl
            pointDetail {
                calculatedAmount
                previousAmount
            }
        }
    }
}""",
            variables = variables,
            cookie = cookie,
        )
        // A missing data or bonusCalendar field throws IllegalStateException carrying the raw
        // response text.
        return json.decodeFromString(BonusCalendarResponseDto.serializer(), response).data?.bonusCalendar
            ?: error("bonusCalendar returned null: $response")
    }

    /**
     * Reads the whole body into memory; use closes the stream even when reading throws.
     */
    fun downloadImage(url: URL): ByteArray = url.openStream().use { it.readBytes() }
}
