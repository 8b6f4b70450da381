/*
 * Turns bonus calendar data from the API into domain activities, stores them in shared preferences
 * under day-offset keys, and rebuilds them from there later. Both the fetch path and the load path
 * create merchants that carry only a network URL, then pass every activity through
 * attachMerchantBrandIcons. That step takes each icon from a cached file or downloads and caches
 * it. Epoch-millisecond timestamps are converted in the system default zone.
 * loadBonusCalendarActivities only works after fetchBonusCalendarActivities has stored at least as
 * many days as requested. Separately, logWidgetEnabled reports enabled widget types over GraphQL
 * at most once per day, and its days start at 03:00.
 */
package com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway

import android.graphics.BitmapFactory
import com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.local.BonusCalendarActivityPreferenceEntry
import com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.remote.AppWidgetRecordRequestDto
import com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.remote.WidgetStateRequestDto
import com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.remote.WidgetTypeDto
import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.BonusCalendarActivity
import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.BonusCalendarMerchant
import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.BonusCalendarPointDetail
import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.ImageData
import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.WidgetType
import com.linecorp.shopping_flutter.bonus_calendar.framework.api.BonusCalendarApiServiceImpl
import com.linecorp.shopping_flutter.bonus_calendar.framework.file.BonusCalendarFileStorageImpl
import com.linecorp.shopping_flutter.bonus_calendar.framework.preference.BonusCalendarPreferenceStorageImpl
import com.linecorp.shopping_flutter.common.Environment
import com.linecorp.shopping_flutter.common.GraphQLClient
import com.linecorp.shopping_flutter.secure_information.domain.entity.AuthenticationCookie
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Holds no state of its own beyond the API service, preference storage and file storage it is
 * given.
 */
class BonusCalendarRepositoryImpl(
    val apiService: BonusCalendarApiServiceImpl,
    val preferenceStorage: BonusCalendarPreferenceStorageImpl,
    val fileStorage: BonusCalendarFileStorageImpl) {

    /**
     * Returns a copy of the merchant whose image has a file URI and bitmap when a cached file or a
     * download provides one; otherwise both stay null.
     */
    suspend fun attachMerchantBrandIcon(merchant: BonusCalendarMerchant): BonusCalendarMerchant {
        var image = merchant.imageData.let { image ->
            val networkUrl = image.networkUrl
            // The cache file is looked up by the original network URL, which is the same key used
            // when saving on the download path, so later calls hit the cache.
            val imageFile = fileStorage.getImageFile(networkUrl)
            if (imageFile.exists()) {
                ImageData(networkUrl,
                    fileStorage.getShareableUri(imageFile),
                    BitmapFactory.decodeFile(imageFile.absolutePath)
                )
            } else {
                // No cached file leaves the bitmap null, which sends control into the download
                // branch below.
                ImageData(networkUrl, null, null)
            }
        }

        // BitmapFactory.decodeFile returns null for a file it cannot decode, so an unreadable
        // cached file also leads to a fresh download.
        image.bitmap?.let {
            image = ImageData(image.networkUrl, image.fileUri, image.bitmap)
        } ?: run {
            var networkUrl = image.networkUrl
            // Images on the OBS host are requested in their w150 variant
            if (networkUrl.host == Environment.instance.baseObsUri.host) {
                // Greedy matching means the last "/w<digits>" segment is the one rewritten, e.g. a
                // path ending "/a/w300" becomes "/a/w150".
                val regex = """(.+)/w\d+""".toRegex()
                networkUrl =
                    if (regex.find(networkUrl.toString()) == null) {
                        // With no width segment, one is appended after trimming a trailing slash,
                        // so a path "/a/" becomes "/a/w150".
                        URL(networkUrl, "${networkUrl.path.trimEnd('/')}/w150")
                    } else {
                        val replacedString = networkUrl.toString().replace(regex, "\$1/w150")
                        URL(replacedString)
                    }
            }

            // The network fetch runs on the IO dispatcher; a null result means nothing is saved,
            // so the next call tries the download again.
            val bitmap = withContext(Dispatchers.IO) {
                fetchMerchantBrandIcon(networkUrl, apiService)
            }
            // The returned ImageData keeps the original URL, not the rewritten w150 one, so it
            // stays consistent with the cache key.
            image = ImageData(image.networkUrl,
                bitmap?.let { fileStorage.saveImageToCache(image.networkUrl, it) },
                bitmap)
        }

        // All merchant fields except the image are copied unchanged.
        return BonusCalendarMerchant(merchant.rewardStartTime,
            merchant.rewardEndTime,
            merchant.shopId,
            merchant.merchantId,
            merchant.merchantName,
            merchant.pointDetail,
            image)
    }

    /**
     * Merchants are processed one after another in list order, because the suspending calls inside
     * map run sequentially; the date is kept.
     */
    suspend fun attachMerchantBrandIcons(activity: BonusCalendarActivity): BonusCalendarActivity {
        return BonusCalendarActivity(activity.merchants.map {
            attachMerchantBrandIcon(it)
        }, activity.date)
    }

    /**
     * Each merchant may trigger a download before anything is persisted, so the call can take as
     * long as all the icon fetches combined.
     */
    suspend fun fetchBonusCalendarActivities(cookie: AuthenticationCookie?, requestDates: ArrayList<LocalDate>): List<BonusCalendarActivity> {
        val activityDTOs = apiService.fetchBonusCalendarActivities(cookie, requestDates)
        val activities = activityDTOs.map { activityDTO ->
            val merchants = activityDTO.calendarRewardMerchants.map { merchantDTO ->
                BonusCalendarMerchant(
                    LocalDateTime.ofInstant(Instant.ofEpochMilli(merchantDTO.rewardStartTime),
                        ZoneId.systemDefault()),
                    LocalDateTime.ofInstant(Instant.ofEpochMilli(merchantDTO.rewardEndTime),
                        ZoneId.systemDefault()),
                    merchantDTO.shopId,
                    merchantDTO.merchantId,
                    merchantDTO.merchantName,
                    BonusCalendarPointDetail(merchantDTO.pointDetail.calculatedAmount, merchantDTO.pointDetail.previousAmount),
                    ImageData(URL(merchantDTO.imageUrl), null, null),
                )
            }
            // The activity date is the epoch-millisecond value read in the system default zone and
            // cut down to a calendar date.
            val activity = BonusCalendarActivity(
                merchants,
                LocalDateTime.ofInstant(Instant.ofEpochMilli(activityDTO.date),
                    ZoneId.systemDefault())
                    .toLocalDate()
            )
            attachMerchantBrandIcons(activity)
        }

        // Activities are stored by list position: the third one returned goes under
        // "day_offset_2". Keys past the end of this list keep whatever was stored before.
        activities.map { activity ->
            BonusCalendarActivityPreferenceEntry(activity)
        }.forEachIndexed { index, activityPreferenceEntry ->
            val offsetKey = "day_offset_$index"
            preferenceStorage.sharedPreferencesEditor.apply {
                putString(
                    offsetKey,
                    Json.encodeToString(
                        BonusCalendarActivityPreferenceEntry.serializer(),
                        activityPreferenceEntry
                    )
                )
                // This is SharedPreferences.Editor.apply, which writes asynchronously; the outer
                // apply is only the Kotlin scope function.
                apply()
            }
        }

        return activities
    }

    /**
     * The opt-in covers the open-ended "..<" range used below.
     */
    @OptIn(ExperimentalStdlibApi::class)
    suspend fun loadBonusCalendarActivities(daysFromToday: UInt): List<BonusCalendarActivity> {
        // For daysFromToday = 3, this reads day_offset_0 through day_offset_2; a value of 0 yields
        // an empty list.
        val activities = (0u..<daysFromToday).map { offset ->
            val offsetKey = "day_offset_$offset"
            // A missing key yields null, and requireNoNulls then throws IllegalArgumentException,
            // so one absent day fails the whole load.
            val activityJson = preferenceStorage.sharedPreferences.getString(offsetKey, null)
            activityJson?.let {
                Json.decodeFromString(BonusCalendarActivityPreferenceEntry.serializer(), it)
            }
        }.requireNoNulls().map { activity ->
            val merchants = activity.merchants.map { merchantPreferenceEntry ->
                BonusCalendarMerchant(
                    LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(merchantPreferenceEntry.rewardStartTime),
                        ZoneId.systemDefault()),
                    LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(merchantPreferenceEntry.rewardEndTime),
                        ZoneId.systemDefault()),
                    merchantPreferenceEntry.shopId,
                    merchantPreferenceEntry.merchantId,
                    merchantPreferenceEntry.merchantName,
                    BonusCalendarPointDetail(merchantPreferenceEntry.pointDetail.calculatedAmount,
                        merchantPreferenceEntry.pointDetail.previousAmount),
                    ImageData(URL(merchantPreferenceEntry.imageUrl), null, null),
                )
            }
            // Icons are restored from the cached files when they exist and downloaded again when
            // they do not.
            attachMerchantBrandIcons(BonusCalendarActivity(
                merchants,
                LocalDateTime.ofInstant(Instant.ofEpochMilli(activity.date),
                    ZoneId.systemDefault())
                    .toLocalDate()
            ))
        }

        return activities
    }

    suspend fun logWidgetEnabled(cookie: AuthenticationCookie?, devicePushToken: String, set: Set<WidgetType>) {
        // An empty set returns without a network call and without updating the stored time.
        if (set.isEmpty()) {
            return
        }

        val latestLoggingTimeKey = "latest_logging_widget_enabled_time_key"
        val latestLoggingTime: LocalDateTime? =
            preferenceStorage.sharedPreferences.getString(latestLoggingTimeKey, null)?.let {
                LocalDateTime.parse(it)
            }

        // Log at most once per day, with the day starting at 03:00
        latestLoggingTime?.let { latestLoggingTime ->
            val now = LocalDateTime.now().minusHours(3)
            // Shifting both times back three hours moves the day boundary to 03:00. For example, a
            // last log at 10:00 on one day and a current time of 02:00 the next day both fall on
            // the first day, so the call is skipped. A last log at 02:30 falls on the previous
            // day, so a call at 04:00 logs again.
            if (now.toLocalDate() == latestLoggingTime.minusHours(3).toLocalDate()) {
                return
            }
        }

        try {
            // The when is exhaustive, so adding a WidgetType value requires a matching
            // WidgetTypeDto branch here.
            val dto = AppWidgetRecordRequestDto(
                devicePushToken,
                set.map { widgetType ->
                    WidgetStateRequestDto(
                        when (widgetType) {
                            WidgetType.LIGHT -> {
                                WidgetTypeDto.LIGHT
                            }
                            WidgetType.PRO -> {
                                WidgetTypeDto.PRO
                            }
                        }
                    )
                }
            )
            // "${'$'}" produces a literal "$" inside the Kotlin raw string, which is how the
            // GraphQL variable names are written.
            GraphQLClient.instance.query("""mutation (${'$'}devicePushToken: String!, ${'$'}platform: AppPlatform!, ${'$'}widgetStates: [WidgetStateInput!]!) {
    appWidgetRecord(devicePushToken: ${'$'}devicePushToken, platform: ${'$'}platform, widgetStates: ${'$'}widgetStates)
}""",
                JSONObject(Json.encodeToString(AppWidgetRecordRequestDto.serializer(), dto)),
                cookie
            )
        } catch (e: Exception) {
            // Any failure is swallowed, and the timestamp stays unwritten, so the next call tries
            // again.
            return
        }

        // The timestamp is written only after a successful request. It is local wall-clock time
        // with no zone, in the same format that LocalDateTime.parse reads back above.
        preferenceStorage.sharedPreferencesEditor
            .putString(latestLoggingTimeKey, LocalDateTime.now().toString())
            .apply()
    }
}
