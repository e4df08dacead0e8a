/*
 * Holds app-wide state and helpers. onCreate() stores the Application instance and loads four
 * typefaces from assets. The companion object shares the following across the app: a lazily built
 * Volley queue, preference key names, endpoint URLs and helpers for clock text, dates, shift
 * alarms and distances. The queue and the typefaces are only usable once onCreate() has run.
 */
package com.solvalor.productmanagement

import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.text.format.DateUtils
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.solvalor.productmanagement.receivers.Alarm
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class Solvalor: Application() {

    override fun onCreate() {
        super.onCreate()

        // Must come first, because the lazy queue initializer reads instance, and reading a
        // lateinit before it is set throws.
        instance = this

        // Each typeface is loaded once per process, and reading one before onCreate() throws
        // because they are lateinit.
        BOLD_ITALIC = Typeface.createFromAsset(assets, "fonts/JosefinSans-BoldItalic.ttf")
        BOLD = Typeface.createFromAsset(assets, "fonts/JosefinSans-Bold.ttf")
        ITALIC = Typeface.createFromAsset(assets, "fonts/JosefinSans-Italic.ttf")
        REGULAR = Typeface.createFromAsset(assets, "fonts/JosefinSans-Regular.ttf")
    }

    /**
     * The one shared queue, which cancelPendingRequests() also reads.
     */
    fun getRequestQueue(): RequestQueue {
        return queue
    }

    /**
     * An empty tag falls back to "NZ", the same tag the one-argument overload uses, so
     * cancelPendingRequests("NZ") cancels requests from both paths.
     */
    fun <T> addToRequestQueue(req: Request<T>, tag: String) {
        // set the default tag if tag is empty
        req.tag = if (TextUtils.isEmpty(tag)) "NZ" else tag
        getRequestQueue().add(req)
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = "NZ"
        getRequestQueue().add(req)
    }

    fun cancelPendingRequests(tag: Any) {
        queue.cancelAll(tag)
    }

    companion object {

        lateinit var instance: Solvalor
            private set

        // Made on first use and kept for the life of the process.
        val queue : RequestQueue by lazy { Volley.newRequestQueue(instance) }
        lateinit var BOLD_ITALIC: Typeface
        lateinit var BOLD: Typeface
        lateinit var ITALIC: Typeface
        lateinit var REGULAR: Typeface

        val LANG_PREF = "LANG_PREF"
        val LANG_CODE = "LANG_CODE"

        val DAY_IN = "DAY_IN"
        val DAY_IN_TIME = "DAY_IN_TIME"
        val LOGIN_PREF = "LOGIN_PREF"
        val SESSION = "SESSION"
        val USER_NAME = "USER_NAME"
        val USER_TOKEN = "USER_TOKEN"
        val SHIFT_START = "SHIFT_START"
        val SHIFT_END = "SHIFT_END"

        /**
         * Read once when the companion is initialized, and every endpoint below is plain
         * concatenation, so the base must end with a slash.
         */
        val BASE_URL = System.getProperty("solvalor.base_url", "https://shop-backend.example/")
        val CUSTOMERS_URL =  BASE_URL  + "invoices/json_cat_names/"
        val INVOICES_URL =  BASE_URL  + "invoices/json_invoice_ids/"
        /**
         * Holds a %s placeholder, so it is a format pattern and not a finished URL.
         */
        val INVOICE_SINGLE_URL =  BASE_URL  + "invoices/json_customer_name_from_id/%s/"
        val SUPPLIERS_NAME = BASE_URL  + "invoices/json_supplier_names/"


        /**
         * Returns 12-hour text. For example, 0:05 gives "12:05" plus the am string, 12:30 gives
         * "12:30" plus pm, and 13:07 gives "1:07" plus pm.
         */
        fun formatTime(context: Context, time: Long) : String {
            val date = Calendar.getInstance()
            date.timeInMillis = time

            val hr = date.get(Calendar.HOUR_OF_DAY)
            val min = date.get(Calendar.MINUTE)

            var timeSlot = context.getString(R.string.am)
            var hour = if (hr == 0) "12"
            else if (hr > 12) "${hr - 12}"
            else "$hr"

            when {
                hr >= 12 -> timeSlot = context.getString(R.string.pm)
            }

            val minute = if (min < 10) "0$min" else "$min"
            return "$hour:$minute$timeSlot"
        }

        /**
         * Combines today's date with the stored shift start (default 09:30:00) and sets three
         * alarms: at the start, 30 minutes later and 90 minutes later. The first argument is
         * DAY_OF_WEEK (1–7) plus the offset, so the three values never collide; on a Tuesday (3)
         * they are 3, 33 and 93.
         */
        fun enableAlarm(context: Context) {
            val session = context.getSharedPreferences(LOGIN_PREF, Context.MODE_PRIVATE)
            val shiftStart = session.getString(SHIFT_START, "09:30:00")

            val today = Calendar.getInstance()
            val year = today.get(Calendar.YEAR)
            val month = today.get(Calendar.MONTH) + 1
            val day = today.get(Calendar.DAY_OF_MONTH)

            val monthString = if (month < 10) "0$month" else "$month"
            val dayString = if (day < 10) "0$day" else "$day"

            // Must match the yyyy-MM-dd HH:mm:ss pattern, or the parse fails and the alarms fall
            // back to the current time.
            val dateToday = "$year-$monthString-$dayString $shiftStart"
            val date = stringDateToLong(dateToday)

            Alarm().setAlarm(context, today.get(Calendar.DAY_OF_WEEK) + 0, date)
            Alarm().setAlarm(context, today.get(Calendar.DAY_OF_WEEK) + 30, date + 30 * 60 * 1000)
            Alarm().setAlarm(context, today.get(Calendar.DAY_OF_WEEK) + 90, date + 90 * 60 * 1000)
        }

        /**
         * Parses in the device's default time zone; on a ParseException it returns the current
         * time instead of failing.
         */
        fun stringDateToLong(date: String): Long {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

            try {
                return inputFormat.parse(date).time
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return Date().time
        }

        fun longToDateOnly(context: Context, date: Long, exact: Boolean = false) : String {
            val months = context.resources.getStringArray(R.array.months_list)
            val cal = Calendar.getInstance()
            cal.timeInMillis = date

            // Calendar.MONTH is 0-based, so months_list needs 12 entries starting with January.
            var month = months[cal.get(Calendar.MONTH)]
            var day = cal.get(Calendar.DAY_OF_MONTH)
            var year = cal.get(Calendar.YEAR)

            var mydate = "$month $day, $year"

            // Unless exact is true, a timestamp within today returns only the "today" string.
            if (!exact && DateUtils.isToday(date)) {
                mydate= context.getString(R.string.today)
            }

            return mydate
        }

        fun longToDate(context: Context, date: Long) : String {
            val months = context.resources.getStringArray(R.array.months_list)
            val cal = Calendar.getInstance()
            cal.timeInMillis = date

            var pmam = if (cal.get(Calendar.AM_PM) == Calendar.PM) context.getString(R.string.pm) else context.getString(R.string.am)
            var month = months[cal.get(Calendar.MONTH)]
            var day = cal.get(Calendar.DAY_OF_MONTH)
            var year = cal.get(Calendar.YEAR)
            // Calendar.HOUR runs 0–11, so midnight and noon both show as 12.
            var hour = if (cal.get(Calendar.HOUR) == 0) "12" else cal.get(Calendar.HOUR)
            var min: String = cal.get(Calendar.MINUTE).toString()

            if (min.toInt() < 10) min = "0$min"

            // The leading space separates the date from the am/pm text. When the time is today,
            // the date is replaced by a comma and the "today" string.
            var mydate = " $month $day, $year"

            if (DateUtils.isToday(date)) {
                mydate = ", ${context.getString(R.string.today)}"
            }

            return "$hour:$min$pmam$mydate"
        }

        /**
         * Haversine great-circle distance between two points given in degrees, returned in
         * kilometres using an Earth radius of 6371 km.
         */
        fun getDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {

            val dLat = toRad(lat2 - lat1)
            val dLon = toRad(lng2 - lng1)

            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(toRad(lat1)) * Math.cos(toRad(lat2)) *
                    Math.sin(dLon / 2) * Math.sin(dLon / 2)

            val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))

            return 6371.0 * c
        }


        /**
         * The base context in the language stored under LANG_CODE, or as it is when none is stored.
         */
        fun localeContext(base: Context): Context {
            val code = base.getSharedPreferences(LANG_PREF, Context.MODE_PRIVATE).getString(LANG_CODE, null)
            // With no stored code the base context is returned unchanged. Otherwise the stored
            // code is used as the language of a new Locale.
            return if (code == null) base else LocaleWrapper.wrap(base, Locale(code))
        }

        private fun toRad(value: Double): Double {
            return value * Math.PI / 180
        }
    }
}
