/*
 * An app widget provider that, on each update, records the current night mode, asks for the
 * periodic update to be scheduled and redraws its widgets from a one-day fetch. Option changes
 * redraw only when the night mode differs from the last drawn one. When it is disabled, the
 * periodic work is cancelled only if no widget of either kind remains. Drawing shows today's day
 * of month, the ongoing count and the first merchant of the first day, or an empty title when
 * there is none.
 */
package com.linecorp.shopping_flutter.bonus_calendar.framework.ui

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.work.WorkManager
import com.linecorp.shopping_flutter.bonus_calendar.adapter.presenter.BonusCalendarUiState
import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.WidgetType
import com.linecorp.shopping_flutter.common.Environment
import com.linecorp.twshopping.R
import java.text.DecimalFormat
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The small bonus calendar widget: today's ongoing count and first merchant.
 */
class BonusCalendarLightWidget : AppWidgetProvider() {

    /**
     * Launches run on the main thread; onDisabled cancels them.
     */
    val widgetScope = CoroutineScope(Dispatchers.Main)

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Saving the mode here gives updateWidgetIfNightModeChanged a baseline to compare with.
        createBonusCalendarViewModel(context).saveLastNightModeValueUseCase(getNightModeValue(context))
        BonusCalendarUpdateWorker.schedulePeriodUpdate(context)
        widgetScope.launch {
            updateWidget(context, appWidgetManager, appWidgetIds)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateWidgetIfNightModeChanged(context)
    }

    override fun onDisabled(context: Context) {
        // Stops any redraw still running in this provider's scope.
        widgetScope.cancel()
        // Both kinds' ids are checked, so the work stays while any widget of either kind is
        // placed.
        if (getWidgetIdsMap(context).values.all { it.isEmpty() }) {
            WorkManager.getInstance(context).cancelUniqueWork("BonusCalendarPeriodicUpdate")
        }
        super.onDisabled(context)
    }

    companion object {
        suspend fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, widgetIds: IntArray) {
            val viewModel = createBonusCalendarViewModel(context)
            // Fetches only today. A failed fetch falls back to stored days, and an Error state
            // draws nothing, so the old views remain.
            viewModel.updateInNextDays(1)
            viewModel.uiState.collect { uiState ->
                if (uiState is BonusCalendarUiState.Success) {
                    widgetIds.forEach { appWidgetManager.updateAppWidget(it, createViews(context, uiState)) }
                }
            }
        }

        private fun createViews(context: Context, uiState: BonusCalendarUiState.Success): RemoteViews {
            val rv = RemoteViews(context.packageName, R.layout.bonus_calendar_light)
            rv.setTextViewText(R.id.bonus_calendar_date_day_text, LocalDate.now().dayOfMonth.toString())
            rv.setTextViewText(R.id.bonus_calendar_light_activity_count_text,
                context.getString(R.string.bonus_calendar_pro_ongoing_count, uiState.todayOngoingMerchantCount))
            rv.setOnClickPendingIntent(R.id.bonus_calendar_light_container, createLaunchAppPendingIntent(
                context, withClickViewMoreLog(Environment.instance.calendarModuleIntentUri(null), "light")))

            // Only the first merchant of the first day is shown.
            val merchant = uiState.bonusCalendarActivities.firstOrNull()?.merchants?.firstOrNull()
            if (merchant == null) {
                rv.setTextViewText(R.id.bonus_calendar_light_merchant_name, context.getString(R.string.bonus_calendar_empty_title))
                rv.setViewVisibility(R.id.bonus_calendar_light_line_point_text, View.GONE)
                rv.setViewVisibility(R.id.bonus_calendar_light_merchant_brand_icon, View.GONE)
                return rv
            }
            rv.setTextViewText(R.id.bonus_calendar_light_merchant_name, merchant.merchantName)
            // #.# keeps at most one decimal, e.g. 2.75 shows as 2.8 and 3.0 as 3.
            rv.setTextViewText(R.id.bonus_calendar_light_line_point_text, context.getString(
                R.string.bonus_calendar_line_point_text, DecimalFormat("#.#").format(merchant.pointDetail.calculatedAmount)))
            // With no decoded bitmap, null is passed through as is; otherwise the icon gets the
            // countdown ring.
            rv.setImageViewBitmap(R.id.bonus_calendar_light_merchant_brand_icon,
                merchant.imageData.bitmap?.withCountdownArc(context, WidgetType.LIGHT, merchant.rewardEndTime))
            return rv
        }
    }
}
