/*
 * Robolectric tests of the pro and light bonus-calendar home-screen widgets and of
 * BonusCalendarUpdateWorker. Each test feeds campaign JSON to TestBackend's local server and
 * places or binds widgets through ShadowAppWidgetManager. Because drawing finishes asynchronously,
 * it then polls with waitUntil until a known TextView is filled. Results are read back from the
 * drawn views, the activities started by clicks, scheduled alarms, WorkManager state and the
 * widget-record requests the server logged. setUp must run before every test, since later steps
 * rely on the test WorkManager, fresh backend data and recreated views.
 */
package com.linecorp.shopping_flutter.bonus_calendar.framework.ui

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.linecorp.shopping_flutter.common.Environment
import com.linecorp.twshopping.R
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAppWidgetManager
import testsupport.TestBackend
import testsupport.waitUntil

/**
 * A fixed w411dp-h891dp configuration gives every test the same resources; the night-mode test
 * adds "+night" on top of it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BonusCalendarWidgetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val appWidgetManager = AppWidgetManager.getInstance(app)
    private val widgets: ShadowAppWidgetManager = shadowOf(appWidgetManager)
    /**
     * Captured once per test instance; every campaign window and every expected date or alarm time
     * below is an offset from this day.
     */
    private val today = LocalDate.now()

    /**
     * Builds one campaign in the server's file format. shopId is id + 500, so merchant 1 has shop
     * 501, as the click test expects. The window runs from 00:00 on today + firstDay to 23:59 on
     * today + lastDay, in local time without a zone; (0, 1) covers today and tomorrow.
     */
    private fun campaign(id: Long, name: String, amount: Double, previous: Double, firstDay: Long, lastDay: Long) =
        """{"merchantId":$id,"shopId":${id + 500},"merchantName":"$name","calculatedAmount":$amount,
            "previousAmount":$previous,"rewardStartTime":"${today.plusDays(firstDay)}T00:00",
            "rewardEndTime":"${today.plusDays(lastDay)}T23:59"}"""

    /** Alpha today and tomorrow, Gamma today, Beta tomorrow. */
    private val todayAndTomorrow = "[" + listOf(
        campaign(1, "Alpha", 5.5, 2.0, 0, 1),
        campaign(3, "Gamma", 3.0, 1.0, 0, 0),
        campaign(2, "Beta", 10.0, 3.5, 1, 1)
    ).joinToString() + "]"

    @Before
    fun setUp() {
        // Gives WorkManager a synchronous test setup, so the worker can be scheduled and its
        // unique-work state queried.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Rewrites the backend files to the three-campaign set and points the app back at the live
        // server. Earlier tests may have emptied the campaigns or switched to useUnreachable, and
        // TestBackend's data folder is shared by the whole JVM.
        TestBackend.use(campaigns = todayAndTomorrow)
        // Every update inflates a fresh view tree, so getViewFor must be called again after each
        // redraw, and the worker test can tell a redraw apart with assertNotSame.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        // Each test has a data folder of its own, as a new process would: FileProvider keeps the
        // last one's roots in a static cache.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * Gives null when no view with this id is in the tree. A TextView's text itself is not null.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /**
     * The !! makes a missing view fail the test at once with a NullPointerException.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    /**
     * Placing a widget runs the provider's onUpdate, but the data arrives on other threads.
     * drawnView must be a text that only the finished draw fills; the widget id is returned for
     * later lookups.
     */
    private fun placeAndDraw(provider: Class<out android.appwidget.AppWidgetProvider>, layout: Int, drawnView: Int): Int {
        val id = widgets.createWidget(provider, layout)
        // The view tree is fetched again on every poll because each update replaces it.
        waitUntil("the widget to be drawn") { !widgets.getViewFor(id).text(drawnView).isNullOrEmpty() }
        return id
    }

    private fun clickAndGetOpenedUri(view: View): android.net.Uri {
        view.performClick()
        // Runs the main-thread work posted by the click, so the start of the activity is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity takes the intent off the shadow's queue, so each call sees only the
        // activity started by its own click.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("com.linecorp.twshopping.MainActivity", opened.component?.className)
        // Fails with a NullPointerException if the started intent has no data URI.
        return opened.data!!
    }

    /**
     * Runs doWork once and gives back its result.
     */
    private fun runWorker(): ListenableWorker.Result {
        val worker = TestListenableWorkerBuilder<BonusCalendarUpdateWorker>(app).build()
        val result = AtomicReference<ListenableWorker.Result>()
        // doWork runs on its own thread inside runBlocking, so this thread stays free to idle the
        // main looper in waitUntil while the worker runs. The AtomicReference hands the result
        // across the two threads.
        thread { result.set(runBlocking { worker.doWork() }) }
        waitUntil("the worker") { result.get() != null }
        return result.get()
    }

    @Test
    fun proWidgetShowsTodayTheDayListsAndOpensTheAppOnEachClick() {
        // The first merchant's name is filled only after the campaigns have arrived, so it marks a
        // finished draw.
        val id = placeAndDraw(BonusCalendarProWidget::class.java, R.layout.bonus_calendar_pro, R.id.bonus_calendar_pro_first_merchant_name)
        val view = widgets.getViewFor(id)

        assertEquals(today.dayOfMonth.toString(), view.text(R.id.bonus_calendar_date_day_text))
        // Two campaigns run today, Alpha and Gamma. Beta starts tomorrow.
        assertEquals(app.getString(R.string.bonus_calendar_pro_ongoing_count, 2), view.text(R.id.bonus_calendar_pro_activity_count_text))
        assertEquals("Alpha", view.text(R.id.bonus_calendar_pro_first_merchant_name))
        // calculatedAmount 5.5 is shown as "5.5".
        assertEquals(app.getString(R.string.bonus_calendar_line_point_text, "5.5"), view.text(R.id.bonus_calendar_pro_first_line_point_text))
        // previousAmount 2.0 is shown as "2", without the trailing ".0".
        assertEquals(app.getString(R.string.bonus_calendar_line_point_text, "2"), view.text(R.id.bonus_calendar_pro_first_line_point_off_text))
        // The server draws each icon as wide as the "/w<size>" at the end of its path, and
        // campaign image URLs end in w300. A 150-pixel bitmap therefore shows that the widget
        // asked for the w150 variant.
        val icon = view.find<ImageView>(R.id.bonus_calendar_pro_first_merchant_brand_icon).drawable
        // Icons on the image host are fetched in their w150 variant.
        assertTrue(icon is BitmapDrawable && icon.bitmap.width == 150)

        // Each day list has its merchants and the trailing placeholder tile; today's leaves out
        // the merchant in the header.
        val listSizes = BonusCalendarProWidget.getListViewIds().map { view.find<ListView>(it).adapter.count }
        // Today has Alpha and Gamma, minus Alpha in the header, plus the placeholder: 2. Tomorrow
        // has Alpha and Beta plus the placeholder: 3. The last three days have only the
        // placeholder: 1 each.
        assertEquals(listOf(2, 3, 1, 1, 1), listSizes)

        val weekHeader = view.find<ViewGroup>(R.id.bonus_calendar_pro_week_header)
        val weekTexts = (0 until weekHeader.childCount).map { (weekHeader.getChildAt(it) as TextView) }
        // Only the first two tabs are checked by label: today and tomorrow.
        assertEquals(listOf(app.getString(R.string.week_today), app.getString(R.string.week_tomorrow)), weekTexts.take(2).map { it.text.toString() })
        assertEquals(5, weekTexts.size)
        // Days without merchants (from the third on) are dimmed, and their footer arrows are empty.
        assertEquals(app.getColor(R.color.bonus_calendar_disabled_text), weekTexts[2].currentTextColor)
        assertNotEquals(app.getColor(R.color.bonus_calendar_disabled_text), weekTexts[1].currentTextColor)
        val footer = view.find<ViewGroup>(R.id.bonus_calendar_pro_footer)
        // Only the footer cells of the two days with merchants hold a child (the arrow).
        assertEquals(listOf(1, 1, 0, 0, 0), (0 until 5).map { (footer.getChildAt(it) as ViewGroup).childCount })

        val merchantUri = clickAndGetOpenedUri(view.find<View>(R.id.bonus_calendar_pro_first_merchant_container))
        // Only the paths are compared; the query parameters checked next carry the click details.
        assertEquals(Environment.instance.partnerPageIntentUri(1).path, merchantUri.path)
        // shopId 501 comes from campaign(1, ...) as 1 + 500, and position 1 is the header
        // merchant.
        assertEquals(listOf("merchant", "true", "501", "1", "Alpha", "1"),
            listOf("click", "isToday", "shopId", "merchantId", "merchantName", "position").map { merchantUri.getQueryParameter(it) })

        val countUri = clickAndGetOpenedUri(view.find<View>(R.id.bonus_calendar_pro_activity_count_container))
        // The activity-count area opens the calendar module called with a null argument.
        assertEquals(Environment.instance.calendarModuleIntentUri(null).path, countUri.path)
        assertEquals("view_more", countUri.getQueryParameter("click"))

        // Tapping the tomorrow tab opens the calendar on tomorrow's ISO date.
        val tomorrowUri = clickAndGetOpenedUri(weekTexts[1])
        assertEquals(today.plusDays(1).toString(), tomorrowUri.getQueryParameter("date"))
        assertEquals("day_tab", tomorrowUri.getQueryParameter("click"))
    }

    @Test
    fun proWidgetWithoutCampaignsShowsTheEmptyState() {
        // Replaces setUp's campaigns with an empty array before the widget is placed, so the first
        // draw is already empty.
        TestBackend.use(campaigns = "[]")
        // The day-of-month text marks the finished draw here, because no merchant name is ever
        // drawn.
        val id = placeAndDraw(BonusCalendarProWidget::class.java, R.layout.bonus_calendar_pro, R.id.bonus_calendar_date_day_text)
        val view = widgets.getViewFor(id)
        // The merchant-name view is not in the empty-state tree at all, so text() gives null.
        assertEquals(null, view.text(R.id.bonus_calendar_pro_first_merchant_name))
        // The empty title is the second child of the header's first child group; the empty message
        // is the content's first child.
        val header = view.find<ViewGroup>(R.id.bonus_calendar_pro_header).getChildAt(0) as ViewGroup
        assertEquals(app.getString(R.string.bonus_calendar_empty_title), (header.getChildAt(1) as TextView).text.toString())
        val content = view.find<ViewGroup>(R.id.bonus_calendar_pro_content)
        assertEquals(app.getString(R.string.bonus_calendar_empty_content), (content.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun lightWidgetShowsTodaysFirstMerchant() {
        val id = placeAndDraw(BonusCalendarLightWidget::class.java, R.layout.bonus_calendar_light, R.id.bonus_calendar_light_activity_count_text)
        val view = widgets.getViewFor(id)
        // The light widget uses the same ongoing-count string as the pro widget, here with 2
        // merchants today.
        assertEquals(app.getString(R.string.bonus_calendar_pro_ongoing_count, 2), view.text(R.id.bonus_calendar_light_activity_count_text))
        assertEquals("Alpha", view.text(R.id.bonus_calendar_light_merchant_name))
        assertEquals(app.getString(R.string.bonus_calendar_line_point_text, "5.5"), view.text(R.id.bonus_calendar_light_line_point_text))
        assertNotNull(view.find<ImageView>(R.id.bonus_calendar_light_merchant_brand_icon).drawable)
        // Clicking the widget's root view opens the calendar with click=view_more.
        assertEquals("view_more", clickAndGetOpenedUri(view).getQueryParameter("click"))
    }

    @Test
    fun workerRedrawsArmsAlarmsAndRecordsOnceADay() {
        // Stores a login cookie and the push token "push-token-j6-worker", which the worker sends
        // with its widget record.
        TestBackend.logIn(app, "j6-worker")
        // Bound as the launcher does, without onUpdate: the worker draws them.
        val (proId, lightId) = 101 to 102
        // bindAppWidgetId does not call onUpdate, so any content found later was drawn by the
        // worker.
        widgets.bindAppWidgetId(proId, ComponentName(app, BonusCalendarProWidget::class.java))
        widgets.bindAppWidgetId(lightId, ComponentName(app, BonusCalendarLightWidget::class.java))

        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("Alpha", widgets.getViewFor(proId).text(R.id.bonus_calendar_pro_first_merchant_name))
        assertEquals("Alpha", widgets.getViewFor(lightId).text(R.id.bonus_calendar_light_merchant_name))

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // One second after the coming local midnight.
        val justAfterMidnight = today.plusDays(1).atTime(0, 0, 1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // One alarm per widget class.
        assertEquals(2, alarms.size)
        // Both sides are truncated to whole seconds, so milliseconds do not affect the comparison.
        alarms.forEach { assertEquals(justAfterMidnight / 1000, it.triggerAtTime / 1000) }
        val alarmTargets = alarms.map { shadowOf(it.operation).savedIntent.component?.className }.toSet()
        assertEquals(setOf(BonusCalendarLightWidget::class.java.name, BonusCalendarProWidget::class.java.name), alarmTargets)

        // A string JsonPrimitive prints with its quotes, hence the escaped quotes around the
        // token.
        fun records() = TestBackend.stub.widgetRecords.filter { it["devicePushToken"].toString() == "\"push-token-j6-worker\"" }
        val records = records()
        assertEquals(1, records.size)
        assertEquals("\"ANDROID\"", records[0]["platform"].toString())
        // The record lists the state of both widget kinds, LIGHT and PRO.
        assertTrue(records[0]["widgetStates"].toString().let { "LIGHT" in it && "PRO" in it })

        runWorker()
        // A second run on the same day sends no new record.
        assertEquals(1, records().size)

        // With the backend down, the widgets are drawn again from the days stored by the last fetch.
        val before = widgets.getViewFor(proId)
        // Fetches now fail, so the worker can only draw from what the first run stored.
        TestBackend.useUnreachable()
        runWorker()
        // A different view object proves the widget was drawn again rather than left alone.
        assertNotSame(before, widgets.getViewFor(proId))
        assertEquals("Alpha", widgets.getViewFor(proId).text(R.id.bonus_calendar_pro_first_merchant_name))
    }

    /**
     * single() throws unless exactly one unique work named BonusCalendarPeriodicUpdate exists, so
     * the query also asserts that the work was enqueued.
     */
    private fun periodicWorkState() = WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork("BonusCalendarPeriodicUpdate").get().single().state

    @Test
    fun removingTheLastWidgetCancelsThePeriodicWork() {
        BonusCalendarUpdateWorker.schedulePeriodUpdate(app)
        // No widget is placed, so disabling the last pro widget leaves no widget at all.
        BonusCalendarProWidget().onDisabled(app)
        assertEquals(WorkInfo.State.CANCELLED, periodicWorkState())
    }

    @Test
    fun removingAllWidgetsOfOneTypeKeepsThePeriodicWorkForTheOther() {
        // The test relies on placing this widget to enqueue the periodic work; otherwise
        // periodicWorkState's single() would throw.
        placeAndDraw(BonusCalendarLightWidget::class.java, R.layout.bonus_calendar_light, R.id.bonus_calendar_light_activity_count_text)
        // Light widgets remain, so the pro widget's onDisabled must keep the shared periodic work.
        BonusCalendarProWidget().onDisabled(app)
        assertNotEquals(WorkInfo.State.CANCELLED, periodicWorkState())
    }

    @Test
    fun nightModeSwitchRedrawsTheWidgetsOnAnOptionsChange() {
        val id = placeAndDraw(BonusCalendarProWidget::class.java, R.layout.bonus_calendar_pro, R.id.bonus_calendar_pro_first_merchant_name)
        val provider = widgets.getAppWidgetProviderFor(id)
        // The backend now offers only Beta today, so any redraw would show "Beta".
        TestBackend.use(campaigns = "[" + campaign(2, "Beta", 10.0, 3.5, 0, 0) + "]")

        // An options change without a configuration change.
        provider.onAppWidgetOptionsChanged(app, appWidgetManager, id, Bundle())
        // About 200 ms of main-looper runs, to give a redraw the chance to happen if one were
        // triggered.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // Still Alpha: this options change did not fetch or redraw.
        assertEquals("Alpha", widgets.getViewFor(id).text(R.id.bonus_calendar_pro_first_merchant_name))

        // Switching to night mode changes the configuration, and the next options change redraws
        // the widget with the new data.
        RuntimeEnvironment.setQualifiers("+night")
        provider.onAppWidgetOptionsChanged(app, appWidgetManager, id, Bundle())
        waitUntil("the redraw") { widgets.getViewFor(id).text(R.id.bonus_calendar_pro_first_merchant_name) == "Beta" }
    }
}
