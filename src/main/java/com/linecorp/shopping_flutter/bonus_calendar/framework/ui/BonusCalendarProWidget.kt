/*
 * Implements a home-screen app widget that shows bonus-calendar rewards for today and the next
 * four days. onUpdate saves the current night mode, schedules periodic work, and launches
 * updateWidget on the provider's main-thread scope. updateWidget asks a view model to load five
 * days and collects its UI states. Each Success state goes to updateWidgetWithData for every
 * widget id; that method builds a fresh root RemoteViews, fills it through setHeader and
 * setContent, sets the click templates, and pushes the result. onDisabled cancels the scope and
 * stops the periodic work once getWidgetIdsMap reports no remaining widget ids.
 */
package com.linecorp.shopping_flutter.bonus_calendar.framework.ui

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.widget.RemoteViews
import androidx.core.widget.RemoteViewsCompat
import androidx.work.WorkManager
import com.linecorp.shopping_flutter.bonus_calendar.adapter.presenter.BonusCalendarUiState
import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.BonusCalendarActivity
import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.BonusCalendarMerchant
import com.linecorp.shopping_flutter.bonus_calendar.domain.entity.WidgetType
import com.linecorp.shopping_flutter.common.Environment
import com.linecorp.twshopping.R
import java.text.DecimalFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The rendering helpers live in the companion object, so they run without a provider instance.
 * Only the lifecycle callbacks and widgetScope belong to the instance.
 */
class BonusCalendarProWidget : AppWidgetProvider() {

    /**
     * Coroutines launched here run on the main thread. onDisabled cancels this scope.
     */
    val widgetScope = CoroutineScope(Dispatchers.Main)

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val viewModel = createBonusCalendarViewModel(context)
        val nightMode = getNightModeValue(context)
        // Records the night mode value under the key "night_mode". apply() updates the in-memory
        // preferences at once and writes them to disk in the background.
        val editor = viewModel.saveLastNightModeValueUseCase.repository.preferenceStorage.sharedPreferencesEditor
        editor.putInt("night_mode", nightMode)
        editor.apply()
        // The periodic update is scheduled before the first render starts, so it is registered
        // even if that render never produces a Success state.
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
        // This path triggers no direct redraw. It passes only the context to
        // updateWidgetIfNightModeChanged, so the new options bundle is not used here.
        updateWidgetIfNightModeChanged(context)
    }

    companion object {
        suspend fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            widgetIds: IntArray
        ) {
            val viewModel = createBonusCalendarViewModel(context)
            // Five days match the five merchant lists, five day labels and five footer arrows that
            // setContent draws.
            viewModel.updateInNextDays(5)
            // A cancelled collection, for example after widgetScope is cancelled, ends here
            // quietly instead of rethrowing to the caller.
            try {
                coroutineScope {
                    // Every Success emission redraws all the given widget ids. Other states are
                    // skipped, so the widget keeps whatever it last showed.
                    viewModel.uiState.collect { uiState ->
                        if (uiState is BonusCalendarUiState.Success) {
                            widgetIds.forEach { appWidgetId ->
                                updateWidgetWithData(context, appWidgetManager, appWidgetId, uiState)
                            }
                        }
                    }
                }
            } catch (_: CancellationException) {
                // Do nothing
            }
        }

        /**
         * The order is significant. The list at index i shows bonusCalendarActivities[i] and links
         * to the date today plus i days, so reordering these ids moves days between columns.
         */
        fun getListViewIds() = listOf(
            R.id.bonus_calendar_pro_merchant_list_1,
            R.id.bonus_calendar_pro_merchant_list_2,
            R.id.bonus_calendar_pro_merchant_list_3,
            R.id.bonus_calendar_pro_merchant_list_4,
            R.id.bonus_calendar_pro_merchant_list_5
        )

        fun setHeader(
            rv: RemoteViews,
            context: Context,
            ongoingMerchantCount: Int,
            rewardMerchant: BonusCalendarMerchant?
        ) {
            // The container is emptied first, so it holds exactly one header layout whichever
            // branch runs.
            rv.removeAllViews(R.id.bonus_calendar_pro_header)
            // A null merchant means today's first activity has no merchants, or there is no
            // activity at all. In that case the placeholder header is shown and no click intents
            // are set.
            if (rewardMerchant == null) {
                // widget empty state UI
                val emptyHeader = RemoteViews(context.packageName, R.layout.bonus_calendar_pro_empty_header)
                rv.addView(R.id.bonus_calendar_pro_header, emptyHeader)
                // The day text is set through the parent views after the add, so the lookup can
                // reach the view inside the added empty header. For example, on the 7th it shows
                // "7".
                rv.setTextViewText(R.id.bonus_calendar_date_day_text, LocalDateTime.now().dayOfMonth.toString())
                return
            }

            val header = RemoteViews(context.packageName, R.layout.bonus_calendar_pro_header)

            header.setTextViewText(R.id.bonus_calendar_date_day_text, LocalDateTime.now().dayOfMonth.toString())

            // Activity count
            val activityCountText = context.getString(R.string.bonus_calendar_pro_ongoing_count, ongoingMerchantCount)
            header.setTextViewText(R.id.bonus_calendar_pro_activity_count_text, activityCountText)

            // First activity
            val pointDetail = rewardMerchant.pointDetail
            // The "#.#" pattern keeps at most one decimal and drops a trailing zero. For example,
            // 12.0 becomes "12" and 2.56 becomes "2.6".
            val formattedPoint = DecimalFormat("#.#").format(pointDetail.calculatedAmount)
            header.setTextViewText(R.id.bonus_calendar_pro_first_line_point_text,
                context.getString(R.string.bonus_calendar_line_point_text, formattedPoint))
            // The previous amount uses the same pattern and the same string template as the
            // current amount.
            header.setTextViewText(R.id.bonus_calendar_pro_first_line_point_off_text,
                context.getString(R.string.bonus_calendar_line_point_text, DecimalFormat("#.#").format(pointDetail.previousAmount)))

            // First merchant
            header.setTextViewText(R.id.bonus_calendar_pro_first_merchant_name, rewardMerchant.merchantName)
            val imageBitmap = rewardMerchant.imageData.bitmap
            // If the merchant image has no bitmap, null is passed to setImageViewBitmap and no arc
            // is drawn.
            val iconWithArc = imageBitmap?.withCountdownArc(
                context, WidgetType.PRO, rewardMerchant.rewardEndTime,
            )
            header.setImageViewBitmap(
                R.id.bonus_calendar_pro_first_merchant_brand_icon,
                iconWithArc
            )

            // Click event
            val clickUri = Environment.instance.partnerPageIntentUri(merchantId = rewardMerchant.merchantId)
            // This header tile is logged with true and position 1. The list tiles log index == 0
            // and their own merchantIndex + 1.
            header.setOnClickPendingIntent(
                R.id.bonus_calendar_pro_first_merchant_container, createLaunchAppPendingIntent(
                    context,
                    clickUri.withClickMerchantLog(
                        "pro", true, rewardMerchant.shopId,
                        rewardMerchant.merchantId, rewardMerchant.merchantName, 1
                    )
                )
            )

            // Click to open the calendar
            header.setOnClickPendingIntent(
                R.id.bonus_calendar_pro_activity_count_container, createLaunchAppPendingIntent(
                    context,
                    withClickViewMoreLog(Environment.instance.calendarModuleIntentUri(null), "pro")
                )
            )

            rv.addView(R.id.bonus_calendar_pro_header, header)
        }

        fun setContent(
            rv: RemoteViews,
            context: Context,
            appWidgetId: Int,
            bonusCalendarActivities: List<BonusCalendarActivity>,
            isAllMerchantListsEmpty: Boolean,
            isMerchantListsEmpty: List<Boolean>
        ) {
            // When every day is empty, the placeholder content replaces the lists and no
            // collection adapter is bound. The week header and footer below are still drawn.
            if (isAllMerchantListsEmpty) {
                rv.removeAllViews(R.id.bonus_calendar_pro_content)
                val emptyContent = RemoteViews(context.packageName, R.layout.bonus_calendar_pro_empty_content)
                rv.addView(R.id.bonus_calendar_pro_content, emptyContent)
            } else {
                val merchantListContainerViewIds = listOf(
                    R.id.bonus_calendar_pro_merchant_list_container_1,
                    R.id.bonus_calendar_pro_merchant_list_container_2,
                    R.id.bonus_calendar_pro_merchant_list_container_3,
                    R.id.bonus_calendar_pro_merchant_list_container_4,
                    R.id.bonus_calendar_pro_merchant_list_container_5
                )
                // Each column container opens the calendar at its own day: index 0 is today, index
                // 4 is today plus four days.
                merchantListContainerViewIds.forEachIndexed { index, containerViewId ->
                    val clickDate = LocalDate.now().plusDays(index.toLong())
                    val uri = Environment.instance.calendarModuleIntentUri(clickDate)
                    rv.setOnClickPendingIntent(containerViewId, createLaunchAppPendingIntent(
                        context,
                        uri.withClickDayTabLog(clickDate)
                    ))
                }

                getListViewIds().forEachIndexed { index, listId ->
                    val items = mutableListOf<Long>()
                    val views = mutableListOf<RemoteViews>()
                    // If there are fewer activities than lists, getOrNull yields null and the list
                    // shows only the trailing placeholder tile.
                    val activity = bonusCalendarActivities.getOrNull(index)
                    val merchants = activity?.merchants.orEmpty()

                    // One extra trailing tile is added as an empty placeholder
                    (0..merchants.size).forEach { merchantIndex ->
                        items.add(merchantIndex.toLong())
                        // merchantIndex runs from 0 to size inclusive. With 3 merchants, ids 0 to
                        // 2 get merchant tiles and id 3 falls outside indices, so it gets the
                        // empty tile. With no merchants, the single id 0 is the placeholder.
                        val view: RemoteViews = if (merchantIndex in merchants.indices) {
                            RemoteViews(
                                context.packageName,
                                R.layout.bonus_calendar_pro_merchant_list_tile
                            ).apply {
                                val merchant = merchants[merchantIndex]

                                val roundedAmount = DecimalFormat("#.#").format(merchant.pointDetail.calculatedAmount)
                                val amountText = context.getString(R.string.bonus_calendar_line_point_text, roundedAmount)
                                setTextViewText(R.id.bonus_calendar_pro_line_point_text, amountText)
                                setImageViewResource(R.id.bonus_calendar_pro_line_point_icon, R.drawable.icon_line_point)

                                // SDK_INT above S means API level 32 or later uses the in-memory
                                // bitmap. API 31 and earlier load the icon from the file Uri
                                // instead.
                                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S) {
                                    // We need Bitmap
                                    val bitmap = merchant.imageData.bitmap
                                    setImageViewBitmap(R.id.bonus_calendar_pro_merchant_brand_icon, bitmap)
                                } else {
                                    // Older versions load the icon from a file Uri
                                    val fileUri = merchant.imageData.fileUri
                                    setImageViewUri(R.id.bonus_calendar_pro_merchant_brand_icon, fileUri)
                                }

                                // Set the fill-in intent
                                val fillInIntent = Intent().apply {
                                    // This fill-in intent carries only a data Uri. It is merged
                                    // into the template that updateWidgetWithData sets on each
                                    // list with a null Uri, so the tapped tile supplies the
                                    // destination.
                                    data = Environment.instance.partnerPageIntentUri(merchant.merchantId)
                                        .withClickMerchantLog(
                                            "pro", index == 0, merchant.shopId,
                                            merchant.merchantId, merchant.merchantName, merchantIndex + 1
                                        )
                                }
                                // The fill-in is attached to the tile's container view, so a tap
                                // anywhere on that container triggers it.
                                setOnClickFillInIntent(R.id.bonus_calendar_pro_merchant_list_tile_container, fillInIntent)
                            }
                        } else {
                            RemoteViews(
                                context.packageName,
                                R.layout.bonus_calendar_pro_empty_merchant_list_tile
                            )
                        }

                        views.add(view)
                    }

                    // RemoteCollectionItems needs a view type count at least as large as the
                    // number of distinct layouts. A list with merchants uses 2 (tile and
                    // placeholder); a list with only the placeholder uses 1.
                    val uniqueViewTypeCount = views.map { it.layoutId }.distinct().size

                    RemoteViewsCompat.setRemoteAdapter(
                        context, rv, appWidgetId, listId,
                        RemoteViewsCompat.RemoteCollectionItems.Builder().apply {
                            items.forEachIndexed { position, id -> addItem(id, views[position]) }
                            // The list always has at least the placeholder item, so the count is
                            // already at least 1. coerceAtLeast keeps that floor explicit.
                            setViewTypeCount(uniqueViewTypeCount.coerceAtLeast(1))
                        }.build()
                    )
                }
            }

            val weekTexts = mutableListOf<String>()
            // Show 5 day headers
            val dayRef = LocalDate.now()
            // Offsets 0 and 1 get fixed labels, and offsets 2 to 4 get weekday names. For example,
            // on a Friday the labels are today, tomorrow, Sunday, Monday, Tuesday.
            repeat(5) { index ->
                weekTexts += when (index) {
                    0 -> context.getString(R.string.week_today) // Today
                    1 -> context.getString(R.string.week_tomorrow) // Tomorrow
                    else -> {
                        when (dayRef.plusDays(index.toLong()).dayOfWeek) {
                            DayOfWeek.MONDAY -> context.getString(R.string.week_monday)
                            DayOfWeek.TUESDAY -> context.getString(R.string.week_tuesday)
                            DayOfWeek.WEDNESDAY -> context.getString(R.string.week_wednesday)
                            DayOfWeek.THURSDAY -> context.getString(R.string.week_thursday)
                            DayOfWeek.FRIDAY -> context.getString(R.string.week_friday)
                            DayOfWeek.SATURDAY -> context.getString(R.string.week_saturday)
                            DayOfWeek.SUNDAY -> context.getString(R.string.week_sunday)
                            else -> ""
                        }
                    }
                }
            }

            // Both the week header and the footer are cleared before their five children are
            // added, so a redraw never stacks duplicates.
            rv.removeAllViews(R.id.bonus_calendar_pro_week_header)
            weekTexts.forEachIndexed { index, text ->
                val weekView = RemoteViews(context.packageName, R.layout.bonus_calendar_pro_week_header_text)
                weekView.setTextViewText(R.id.bonus_calendar_pro_week_header_text, text)
                val clickDate = LocalDate.now().plusDays(index.toLong())
                val uri = Environment.instance.calendarModuleIntentUri(clickDate)
                weekView.setOnClickPendingIntent(
                    R.id.bonus_calendar_pro_week_header_text,
                    createLaunchAppPendingIntent(context, uri.withClickDayTabLog(clickDate))
                )
                // Dim the header for dates without merchants
                val isEmptyMerchantList = isMerchantListsEmpty.getOrElse(index) { true }
                // A missing entry counts as empty through getOrElse, so columns without an
                // activity are dimmed too.
                if (isEmptyMerchantList) {
                    // The disabled text color is resolved from the widget theme's
                    // textColorPrimaryDisableOnly attribute. With resolveRefs true, resourceId
                    // holds the color resource that the attribute refers to, which getColor then
                    // loads.
                    val contextThemeWrapper = ContextThemeWrapper(context, R.style.BonusCalendarWidgetTheme)
                    val typedValue = TypedValue()
                    contextThemeWrapper.theme.resolveAttribute(
                        android.R.attr.textColorPrimaryDisableOnly, typedValue, true
                    )
                    weekView.setTextColor(R.id.bonus_calendar_pro_week_header_text,
                        context.getColor(typedValue.resourceId))
                }

                rv.addView(R.id.bonus_calendar_pro_week_header, weekView)
            }

            rv.removeAllViews(R.id.bonus_calendar_pro_footer)
            // Each of the five arrows opens the calendar at the same date as the column above it.
            repeat(5) {index ->
                val arrowView = RemoteViews(context.packageName, R.layout.bonus_calendar_pro_bottom_arrow)
                val clickDate = LocalDate.now().plusDays(index.toLong())
                val uri = Environment.instance.calendarModuleIntentUri(clickDate)
                arrowView.setOnClickPendingIntent(
                    R.id.bonus_calendar_pro_bottom_arrow_container,
                    createLaunchAppPendingIntent(
                        context,
                        uri.withClickDayTabLog(clickDate)
                    )
                )
                // Hide arrow aligning with week header text
                val isEmptyMerchantList = isMerchantListsEmpty.getOrElse(index) { true }
                if (isEmptyMerchantList) {
                    // The arrow view is still added with its children removed, so its empty slot
                    // keeps the remaining arrows in line with their columns.
                    arrowView.removeAllViews(R.id.bonus_calendar_pro_bottom_arrow_container)
                }
                rv.addView(R.id.bonus_calendar_pro_footer, arrowView)
            }
        }

        fun updateWidgetWithData(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            uiState: BonusCalendarUiState.Success
        ) {
            // A new root RemoteViews is built on every call, and updateAppWidget below replaces
            // the whole widget view with it.
            val rv = RemoteViews(context.packageName, R.layout.bonus_calendar_pro)

            val ongoingMerchantCount = uiState.todayOngoingMerchantCount
            // The header reads from the full activity list, where the first entry is treated as
            // today and its first merchant is featured.
            val today = uiState.bonusCalendarActivities.firstOrNull()
            val rewardMerchant = today?.merchants?.firstOrNull()
            setHeader(rv, context, ongoingMerchantCount, rewardMerchant)

            // Week and merchant list container
            val activitiesExceptToday = uiState.activitiesExceptTodayFirstMerchant
            // all() on an empty list returns true, so with no activities the placeholder content
            // is shown.
            val isAllMerchantListsEmpty = activitiesExceptToday.all { item -> item.merchants.isEmpty() }
            // This list of flags is indexed the same way as the columns, so entry i controls
            // dimming and the arrow for day offset i.
            val isMerchantListsEmpty = activitiesExceptToday.map { item -> item.merchants.isEmpty() }
            setContent(rv, context, appWidgetId, activitiesExceptToday, isAllMerchantListsEmpty, isMerchantListsEmpty)

            // Redirect to app
            rv.setOnClickPendingIntent(
                R.id.bonus_calendar_pro_container, createLaunchAppPendingIntent(
                    context,
                    withClickViewMoreLog(Environment.instance.calendarModuleIntentUri(null), "pro")
                )
            )

            // The template has no Uri of its own. Taps on list tiles get their destination from
            // the fill-in intents set in setContent, and those fill-ins work only because this
            // template exists.
            getListViewIds().forEach {
                rv.setPendingIntentTemplate(it, createLaunchAppPendingIntent(context, null))
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, rv)
        }
    }

    override fun onDisabled(context: Context) {
        // Cancelling ends any collection in updateWidget that was launched on this instance's
        // scope.
        widgetScope.cancel()
        // The periodic work is cancelled only when every entry in the map has an empty id array.
        // Any remaining id keeps it running.
        val ids = getWidgetIdsMap(context)

        // Check if there are other widgets still active
        val hasOtherWidgets = ids.any { (_, widgetIds) ->
            widgetIds.isNotEmpty()
        }

        // Cancel periodic updates if there are no remaining widgets
        if (!hasOtherWidgets) {
            val workManager = WorkManager.getInstance(context)
            // Cancels the unique work named "BonusCalendarPeriodicUpdate", which stops the
            // periodic refresh for all widgets.
            workManager.cancelUniqueWork("BonusCalendarPeriodicUpdate")
        }

        // The superclass call runs after the cleanup above.
        super.onDisabled(context)
    }
}
