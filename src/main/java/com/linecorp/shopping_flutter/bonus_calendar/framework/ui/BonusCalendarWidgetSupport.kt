/*
 * Shared plumbing for both widget kinds. The factories wire a fresh repository, API service and
 * storages on each call and cache nothing between calls. Also here: the placed-widget lookup, the
 * night-mode check that redraws both kinds, the countdown ring drawn over merchant icons, the
 * pending intent that opens the main app, and helpers that append click-tracking query parameters
 * to the URIs it opens.
 */
package com.linecorp.shopping_flutter.bonus_calendar.framework.ui

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import com.linecorp.shopping_flutter.bonus_calendar.adapter.gateway.BonusCalendarRepositoryImpl
import com.linecorp.shopping_flutter.bonus_calendar.adapter.presenter.BonusCalendarLoggingViewModel
import com.linecorp.shopping_flutter.bonus_calendar.adapter.presenter.BonusCalendarViewModel
import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.WidgetType
import com.linecorp.shopping_flutter.bonus_calendar.domain.use_case.SaveLastNightModeValueUseCase
import com.linecorp.shopping_flutter.bonus_calendar.framework.api.BonusCalendarApiServiceImpl
import com.linecorp.shopping_flutter.bonus_calendar.framework.file.BonusCalendarFileStorageImpl
import com.linecorp.shopping_flutter.bonus_calendar.framework.preference.BonusCalendarPreferenceStorageImpl
import com.linecorp.shopping_flutter.common.appendAllQueryParameters
import com.linecorp.shopping_flutter.common.mainActivityIntent
import com.linecorp.shopping_flutter.secure_information.adapter.SecureInformationRepositoryImpl
import com.linecorp.shopping_flutter.secure_information.domain.use_case.GetAuthenticationCookieUseCase
import com.linecorp.shopping_flutter.secure_information.framework.preference.SecureInformationPreferenceStorageImpl
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each call builds new service and storage objects; state lives only in preferences and cache
 * files.
 */
private fun createBonusCalendarRepository(context: Context) = BonusCalendarRepositoryImpl(
    BonusCalendarApiServiceImpl(),
    BonusCalendarPreferenceStorageImpl(context),
    BonusCalendarFileStorageImpl(context)
)

private fun createSecureInformationRepository(context: Context) =
    SecureInformationRepositoryImpl(SecureInformationPreferenceStorageImpl(context))

/**
 * One repository is passed to both the view model and the night-mode use case.
 */
fun createBonusCalendarViewModel(context: Context): BonusCalendarViewModel {
    val repository = createBonusCalendarRepository(context)
    return BonusCalendarViewModel(
        repository,
        GetAuthenticationCookieUseCase(createSecureInformationRepository(context)),
        SaveLastNightModeValueUseCase(repository)
    )
}

fun Context.createBonusCalendarLoggingViewModel() =
    BonusCalendarLoggingViewModel(createBonusCalendarRepository(this), createSecureInformationRepository(this))

/**
 * The ids of the placed widgets of each type.
 */
fun getWidgetIdsMap(context: Context): Map<WidgetType, IntArray> {
    val appWidgetManager = AppWidgetManager.getInstance(context)
    return mapOf(
        WidgetType.LIGHT to appWidgetManager.getAppWidgetIds(ComponentName(context, BonusCalendarLightWidget::class.java)),
        WidgetType.PRO to appWidgetManager.getAppWidgetIds(ComponentName(context, BonusCalendarProWidget::class.java))
    )
}

/**
 * Masks uiMode down to its night bits: UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO or
 * UI_MODE_NIGHT_UNDEFINED.
 */
fun getNightModeValue(context: Context): Int =
    context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

/**
 * Redraws every placed widget when the night mode differs from the one they were last drawn in.
 */
fun updateWidgetIfNightModeChanged(context: Context) {
    val viewModel = createBonusCalendarViewModel(context)
    val nightMode = getNightModeValue(context)
    val preferences = viewModel.saveLastNightModeValueUseCase.repository.preferenceStorage.sharedPreferences
    // With no stored value the default equals the current mode, so a first call stores nothing and
    // redraws nothing.
    if (preferences.getInt("night_mode", nightMode) == nightMode) return
    // Stored before the redraw is launched, so a second call made meanwhile returns early.
    viewModel.saveLastNightModeValueUseCase(nightMode)

    val appWidgetManager = AppWidgetManager.getInstance(context)
    val widgetIdMap = getWidgetIdsMap(context)
    // Fire-and-forget on the main thread. The two kinds are redrawn one after the other, and a
    // kind with no placed ids is skipped.
    CoroutineScope(Dispatchers.Main).launch {
        widgetIdMap[WidgetType.LIGHT]?.takeIf { it.isNotEmpty() }?.let {
            BonusCalendarLightWidget.updateWidget(context, appWidgetManager, it)
        }
        widgetIdMap[WidgetType.PRO]?.takeIf { it.isNotEmpty() }?.let {
            BonusCalendarProWidget.updateWidget(context, appWidgetManager, it)
        }
    }
}

/**
 * The icon inside a ring whose arc, from 12 o'clock, sweeps with the time left of the reward
 * window: a full circle is one day or more.
 */
fun Bitmap.withCountdownArc(context: Context, widgetType: WidgetType, rewardEndTime: LocalDateTime): Bitmap {
    // The stroke is 3dp for PRO and 2dp for LIGHT; at density 2, for example, a PRO stroke is 6px.
    val strokeWidth = (if (widgetType == WidgetType.PRO) 3f else 2f) * context.resources.displayMetrics.density
    // The canvas is square on the longer side, so a non-square icon is stretched into the square
    // inner area.
    val size = maxOf(width, height)
    val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    // Insetting the icon by two strokes leaves a gap of one stroke width between the icon and the
    // ring.
    val inset = strokeWidth * 2
    canvas.drawBitmap(this, null, RectF(inset, inset, size - inset, size - inset), Paint(Paint.FILTER_BITMAP_FLAG))

    val minutesLeft = Duration.between(LocalDateTime.now(), rewardEndTime).toMinutes()
    // Minutes left as a share of a day's 360 degrees: 360 minutes gives 90, a past end time gives
    // 0, and over 1440 minutes caps at 360.
    val sweepAngle = (minutesLeft / (24 * 60f) * 360f).coerceIn(0f, 360f)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        this.strokeWidth = strokeWidth
        color = Color.parseColor("#1EC687")
    }
    // The arc bounds are inset by half a stroke so the whole stroke stays inside the bitmap.
    val half = strokeWidth / 2
    // A positive sweep runs clockwise.
    canvas.drawArc(half, half, size - half, size - half, -90f, sweepAngle, false, paint)
    return result
}

/**
 * Opens the main app on the URI. Without a URI it is a list's template, which each tile's
 * fill-in intent completes, so it stays mutable.
 */
fun createLaunchAppPendingIntent(context: Context, uri: Uri?): PendingIntent {
    val intent = context.mainActivityIntent(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val mutability = if (uri == null) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
    // Intents with equal data share one PendingIntent under request code 0, and
    // FLAG_UPDATE_CURRENT updates it in place.
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or mutability)
}

/**
 * Builds a copy with the pairs appended as query parameters; the receiver is left unchanged.
 */
private fun Uri.withLog(params: Map<String, String>): Uri =
    buildUpon().apply { appendAllQueryParameters(params) }.build()

/**
 * Tags a merchant tile click with the widget kind, whether the tile is for today, the shop and
 * merchant ids, the name and the position.
 */
fun Uri.withClickMerchantLog(
    widgetType: String,
    isToday: Boolean,
    shopId: Long,
    merchantId: Long,
    merchantName: String,
    position: Int
): Uri = withLog(mapOf(
    "from" to "widget_$widgetType",
    "click" to "merchant",
    "isToday" to isToday.toString(),
    "shopId" to shopId.toString(),
    "merchantId" to merchantId.toString(),
    "merchantName" to merchantName,
    "position" to position.toString()
))

/**
 * Tags the view-more click; widgetType light, for example, adds from=widget_light and
 * click=view_more.
 */
fun withClickViewMoreLog(uri: Uri, widgetType: String): Uri =
    uri.withLog(mapOf("from" to "widget_$widgetType", "click" to "view_more"))

/**
 * The source is always widget_pro, and the date is sent as ISO yyyy-MM-dd.
 */
fun Uri.withClickDayTabLog(date: LocalDate): Uri =
    withLog(mapOf("from" to "widget_pro", "click" to "day_tab", "date" to date.toString()))
