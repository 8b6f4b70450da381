/*
 * Refreshes the bonus calendar home-screen widgets in the background and sets up a refresh just
 * after the next midnight. doWork reads the widget ids grouped by widget type and asks each widget
 * class to redraw its ids. It then sets one alarm per type that broadcasts ACTION_APPWIDGET_UPDATE
 * to that widget provider at 00:00:01 the next day, and finally logs how many widgets of each type
 * exist. schedulePeriodUpdate enqueues this worker as unique periodic work, so doWork runs
 * repeatedly and resets its alarms on every run.
 */
package com.linecorp.shopping_flutter.bonus_calendar.framework.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.WidgetType

import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BonusCalendarUpdateWorker(context: Context, params: WorkerParameters) :
        CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        withContext(Dispatchers.Main) {
            try {
                val context = applicationContext

                val appWidgetManager = AppWidgetManager.getInstance(context)
                val widgetIdMap = getWidgetIdsMap(context)
                // A missing type falls back to an empty array, so its logged count later is 0.
                val lightWidgetIds = widgetIdMap.getOrDefault(WidgetType.LIGHT, intArrayOf())
                val proWidgetIds = widgetIdMap.getOrDefault(WidgetType.PRO, intArrayOf())
                // A type is redrawn only when it has at least one id, so a missing or empty entry
                // skips the call.
                if (widgetIdMap[WidgetType.LIGHT]?.isNotEmpty() == true) {
                    BonusCalendarLightWidget.updateWidget(context, appWidgetManager, lightWidgetIds)
                }
                if (widgetIdMap[WidgetType.PRO]?.isNotEmpty() == true) {
                    BonusCalendarProWidget.updateWidget(context, appWidgetManager, proWidgetIds)
                }

                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // A run at 14:30 on any day gives 00:00:01 of the next day; milliseconds keep
                // their current value because only hour, minute and second are set.
                val calendar = Calendar.getInstance().apply {
                    // + 1 day
                    add(Calendar.DAY_OF_YEAR, 1)
                    // Time to 00:00.01
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 1)
                }
                // One alarm is set for every type present in the map, including a type whose id
                // array is empty.
                widgetIdMap.forEach {
                    val clazz: Class<out AppWidgetProvider> = when (it.key) {
                        WidgetType.LIGHT -> BonusCalendarLightWidget::class.java
                        WidgetType.PRO -> BonusCalendarProWidget::class.java
                    }

                    val intent = Intent(context, clazz)
                    intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    // putting the array of all widget IDs of this widget type
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, it.value)

                    // The request code is the type's ordinal, so LIGHT and PRO get separate
                    // PendingIntents. A later run gets back the same PendingIntent, with
                    // FLAG_UPDATE_CURRENT refreshing the id extras, so the new alarm replaces the
                    // earlier one.
                    val pendingIntent = PendingIntent.getBroadcast(
                            context, it.key.ordinal, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    // RTC_WAKEUP uses wall-clock time and may wake the device, and
                    // setAndAllowWhileIdle can fire during idle mode, though the system may delay
                    // it.
                    alarmManager.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
                }

                // For example, two light widgets and no pro widgets are logged as LIGHT=2, PRO=0.
                val viewModel = context.createBonusCalendarLoggingViewModel()
                viewModel.logWidgetEnabled(mapOf(
                        WidgetType.LIGHT to lightWidgetIds.size,
                        WidgetType.PRO to proWidgetIds.size
                ))
                Result.success()
            } catch (e: Exception) {
                Result.failure()
            }
        }

    companion object {
        fun schedulePeriodUpdate(context: Context) {
            // Fifteen minutes is the shortest period WorkManager allows. The fixed unique name
            // with the UPDATE policy keeps one periodic job across repeated calls.
            val work = PeriodicWorkRequest.Builder(BonusCalendarUpdateWorker::class.java, 15, TimeUnit.MINUTES).build()

            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(
                            "BonusCalendarPeriodicUpdate",
                            ExistingPeriodicWorkPolicy.UPDATE,
                            work
                    )
        }
    }
}
