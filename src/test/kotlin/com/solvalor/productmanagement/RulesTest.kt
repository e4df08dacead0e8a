/*
 * Checks Solvalor's shift alarms, request cancelling, time and date formatting and distance rules
 * under Robolectric. The tests read scheduled alarms and posted notifications through shadows of
 * the system services. Expected instants are built with at(), which moves from today by whole days
 * and then fixes the clock time, so the expectations follow the date the test runs on rather than
 * fixed timestamps.
 */
package com.solvalor.productmanagement

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.solvalor.productmanagement.receivers.Alarm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import java.util.Calendar

class RulesTest : AppTest() {

    /**
     * Starts from the current moment in the default time zone, adds day calendar days, then sets
     * the hour and minute and zeroes seconds and milliseconds; at(1, 9, 30) is tomorrow at
     * 09:30:00.000, which can be compared exactly with alarm trigger times.
     */
    private fun at(day: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
        add(Calendar.DATE, day)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * These are getters, not stored lists, so each read asks the shadow again and sees alarms or
     * notifications added since the last read.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun shiftAlarmFiresTheReminderAndSchedulesTomorrow() {
        pref.edit().putString(Solvalor.SHIFT_START, "10:00:00").commit()
        Solvalor.enableAlarm(app)
        // With a 10:00 shift start, the three alarms are the start, 30 minutes after it and 90
        // minutes after it.
        assertEquals(listOf(at(0, 10, 0), at(0, 10, 30), at(0, 11, 30)), alarms.map { it.triggerAtTime }.sorted())
        // Sending an alarm's PendingIntent runs the receiver as the system would, which is
        // expected to add the next day's alarms alongside today's.
        alarms.first().operation!!.send()
        until { alarms.size == 6 }
        // Six alarms are today's three plus tomorrow's three; after sorting, tomorrow's come last,
        // so drop(3) keeps only them.
        assertEquals(listOf(at(1, 10, 0), at(1, 10, 30), at(1, 11, 30)), alarms.map { it.triggerAtTime }.sorted().drop(3))
        // The expected notification count depends on the weekday the test runs: on a Sunday no
        // reminder is expected.
        val sunday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
        assertEquals(if (sunday) 0 else 1, notifications.size)
        if (!sunday) assertTrue(notifications[0].extras.getString("android.text")!!.endsWith("you have not logged in to office yet!"))
    }

    @Test
    fun noReminderOnceTheUserIsIn() {
        pref.edit().putBoolean(Solvalor.DAY_IN, true).commit()
        // Calls the receiver directly with the day-in flag set and no shift start stored; the
        // expected times 9:30, 10:00 and 11:00 keep the same start, +30 min and +90 min pattern as
        // the first test.
        Alarm().onReceive(app, Intent(app, Alarm::class.java))
        assertEquals(listOf(at(1, 9, 30), at(1, 10, 0), at(1, 11, 0)), alarms.map { it.triggerAtTime }.sorted())
        assertEquals(0, notifications.size)
    }

    @Test
    fun cancellingATagReachesRequestsQueuedBeforeOthers() {
        val lookup = StringRequest(Request.Method.GET, Solvalor.SUPPLIERS_NAME, Response.Listener<String> {}, Response.ErrorListener {})
        // The tagged request is queued before an untagged one, so cancelling by tag must still
        // reach a request that is not the most recent.
        app.addToRequestQueue(lookup, "invoice")
        app.addToRequestQueue(StringRequest(Request.Method.GET, Solvalor.CUSTOMERS_URL, Response.Listener<String> {}, Response.ErrorListener {}))
        app.cancelPendingRequests("invoice")
        assertTrue(lookup.isCanceled)
    }

    @Test
    fun formatTimeIsATwelveHourClock() {
        // Midnight reads as 12 AM and noon as 12 PM, hours are not zero-padded (1:05, not 01:05)
        // and minutes always have two digits.
        assertEquals("12:07 AM", Solvalor.formatTime(app, at(0, 0, 7)))
        assertEquals("12:00 PM", Solvalor.formatTime(app, at(0, 12, 0)))
        assertEquals("1:05 PM", Solvalor.formatTime(app, at(0, 13, 5)))
        assertEquals("9:30 AM", Solvalor.formatTime(app, at(0, 9, 30)))
    }

    @Test
    fun datesSayTodayUnlessExactOrEarlier() {
        val now = System.currentTimeMillis()
        val cal = Calendar.getInstance()
        val months = app.resources.getStringArray(R.array.months_list)
        assertEquals(12, months.size)
        // the framework's DateUtils.isToday reads Robolectric's clock
        assertEquals("Today", Solvalor.longToDateOnly(app, ShadowSystem.currentTimeMillis()))
        // With the flag set, today's date is written out in full from the months_list array
        // instead of "Today".
        assertEquals("${months[cal.get(Calendar.MONTH)]} ${cal.get(Calendar.DAY_OF_MONTH)}, ${cal.get(Calendar.YEAR)}", Solvalor.longToDateOnly(app, now, true))
        assertEquals(Solvalor.formatTime(app, ShadowSystem.currentTimeMillis()) + ", Today", Solvalor.longToDate(app, ShadowSystem.currentTimeMillis()))
        // Calendar months count from 0, so set(2025, 2, 5, ...) is 5 March; a day other than today
        // gives the time, a space, then the date.
        assertEquals("1:04 PM Mar 5, 2025", Solvalor.longToDate(app, Calendar.getInstance().apply { set(2025, 2, 5, 13, 4) }.timeInMillis))
        assertEquals("12:04 AM Mar 5, 2025", Solvalor.longToDate(app, Calendar.getInstance().apply { set(2025, 2, 5, 0, 4) }.timeInMillis))
    }

    @Test
    fun stringDateToLongParsesOrFallsBackToNow() {
        val parsed = Solvalor.stringDateToLong("2025-03-05 09:30:00")
        // Calendar.set leaves the current milliseconds in place, so MILLISECOND is zeroed to match
        // a parsed time that has none.
        assertEquals(Calendar.getInstance().apply { set(2025, 2, 5, 9, 30, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis, parsed)
        // Unparsable text yields the current time, checked within a 5-second tolerance.
        assertTrue(Math.abs(Solvalor.stringDateToLong("not a date") - System.currentTimeMillis()) < 5000)
    }

    @Test
    fun distanceIsTheGreatCircleInKilometres() {
        assertEquals(0.0, Solvalor.getDistance(12.9249045, 77.5860112, 12.9249045, 77.5860112), 1e-9)
        // One degree along a meridian is about 111.19 km, which is 6371 km × π/180, so the result
        // is in kilometres on a sphere of that radius.
        assertEquals(111.19, Solvalor.getDistance(0.0, 0.0, 1.0, 0.0), 0.01)
        assertEquals(290.2, Solvalor.getDistance(12.9716, 77.5946, 13.0827, 80.2707), 1.0)
    }
}
