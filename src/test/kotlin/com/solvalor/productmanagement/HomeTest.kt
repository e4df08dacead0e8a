/*
 * Tests the home screen: the time-based greeting, the login sheet and its checks, logout and the
 * about sheet from the more popup, day in and day out using the device location, the more options
 * sheet, and the language choice. Tests set up the session and day-in state through session() or
 * pref, and place a last known GPS fix in the shadow LocationManager. They then wait on toasts or
 * sheet views while the backend answers.
 */
package com.solvalor.productmanagement

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.solvalor.productmanagement.activities.HomeActivity
import com.solvalor.productmanagement.activities.MyExpensesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Locale

class HomeTest : AppTest() {

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun HomeActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Opens the more popup and clicks the named entry, returning the activity so calls can chain.
     */
    private fun HomeActivity.more(option: String) = apply { click(R.id.btn_more); choose(option) }

    @Test
    fun startGreetsByTimeOfDayAndOpensLoginWithoutSession() {
        val home = home()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Hour 11 gives morning, hours 12 to 15 give afternoon, and 16 onward gives evening.
        val word = if (hour < 12) "morning" else if (hour < 16) "afternoon" else "evening"
        assertEquals("Good $word, Guest!", home.text(R.id.greeting))
        assertEquals(Solvalor.BOLD, home.findViewById<TextView>(R.id.greeting).typeface)
        assertEquals(app.getString(R.string.login_prompt), home.text(R.id.last_login))
        // With no session the login sheet opens by itself; finding its username field shows the
        // latest dialog is that sheet.
        assertTrue(dialog().isShowing)
        assertNotNull(dialog().findViewById<EditText>(R.id.username))
    }

    @Test
    fun logInStoresSessionSchedulesShiftAlarmsAndGreets() {
        val home = home()
        val sheet = dialog()
        sheet.view<EditText>(R.id.username).setText("asha")
        sheet.view<EditText>(R.id.password).setText("asha123")
        sheet.view<View>(R.id.login).performClick()
        // The wait is for any toast, since none has shown yet in this test.
        until { toast() != null }
        assertEquals("Welcome, Asha", toast())
        assertTrue(pref.getBoolean(Solvalor.SESSION, false))
        assertEquals("09:30:00", pref.getString(Solvalor.SHIFT_START, null))
        // Only the number of alarms login scheduled is checked, not their times.
        assertEquals(3, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        assertFalse(sheet.isShowing)
        assertEquals("Good", home.text(R.id.greeting).substringBefore(" "))
        assertTrue(home.text(R.id.greeting).endsWith(", Asha!"))
        val now = System.currentTimeMillis()
        // The expected last-login text is the time followed by the date, built with the app's own
        // formatting helpers from the same moment.
        assertEquals(Solvalor.formatTime(app, now) + " " + Solvalor.longToDateOnly(app, now, true), home.text(R.id.last_login))
    }

    @Test
    fun loginRefusesEmptyFieldsWrongPasswordAndNoConnection() {
        home()
        val sheet = dialog()
        val user = sheet.view<EditText>(R.id.username)
        val password = sheet.view<EditText>(R.id.password)
        sheet.view<View>(R.id.login).performClick()
        assertEquals(app.getString(R.string.enter_username), user.error)
        user.setText("asha")
        sheet.view<View>(R.id.login).performClick()
        assertEquals(app.getString(R.string.enter_password), password.error)
        // Field errors stop the login before any request is sent, so no toast has appeared.
        assertEquals(null, toast())
        password.setText("wrong")
        sheet.view<View>(R.id.login).performClick()
        until { toast() != null }
        assertEquals("Wrong username or password", toast())
        assertFalse(pref.getBoolean(Solvalor.SESSION, false))
        assertTrue(sheet.isShowing)
        // With the backend stopped, the request cannot connect: the app shows the connection
        // message and stores no session.
        backend.stop()
        password.setText("asha123")
        sheet.view<View>(R.id.login).performClick()
        until { toast() == app.getString(R.string.check_connection) }
        assertFalse(pref.getBoolean(Solvalor.SESSION, false))
        // A new backend is assigned so that the @After hook stops a running instance.
        backend = shopbackend.ShopBackend.startForApp()
    }

    @Test
    fun morePopupLogsOutThenOffersLogin() {
        session()
        // Logout clears the session flag, restores the login prompt and shows a toast. The popup
        // then offers Login, which opens the sheet again.
        val home = home().more("Logout")
        assertFalse(pref.getBoolean(Solvalor.SESSION, true))
        assertEquals(app.getString(R.string.login_prompt), home.text(R.id.last_login))
        assertEquals(app.getString(R.string.logged_out_desc), toast())
        home.more("Login")
        assertNotNull(dialog().findViewById<EditText>(R.id.username))
    }

    @Test
    fun aboutShowsVersionAndOpensLinks() {
        session()
        val home = home().more("About")
        val sheet = dialog()
        assertEquals("Version 1.0", sheet.view<TextView>(R.id.version).text.toString())
        sheet.view<View>(R.id.twitter).performClick()
        assertEquals("twitter://user?screen_name=Sample_Dev", shadowOf(home).nextStartedActivity.dataString)
        sheet.view<View>(R.id.google_plus).performClick()
        assertEquals("https://plus.google.com/u/0/+SampleDev", shadowOf(home).nextStartedActivity.dataString)
    }

    /**
     * With grant false, the fix is placed without location permission, so the screen has to ask
     * first.
     */
    private fun placeDevice(grant: Boolean = true) {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = 12.9716
        location.longitude = 77.5946
        location.time = System.currentTimeMillis()
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    /** The location sheet once it shows the place. */
    private fun located(): android.app.Dialog {
        // Submit becomes visible only once the place is shown. The latest dialog is read again on
        // each pass because relocate replaces it.
        until { dialog().view<View>(R.id.submit).visibility == View.VISIBLE }
        return dialog()
    }

    private fun submit(sheet: android.app.Dialog) {
        // The wait ends when the latest toast text differs from the one shown before submit.
        val before = toast()
        sheet.view<View>(R.id.submit).performClick()
        until { toast() != before }
    }

    @Test
    fun dayInAsksForLocationThenSubmitsThePlace() {
        session()
        placeDevice(grant = false)
        val home = home()
        home.click(R.id.day_in)
        // The first click only requests permission with the day-in code; replaying the granted
        // result lets the screen read the location.
        assertEquals(HomeActivity.LOCATION_REQUEST_CODE_IN, shadowOf(home).lastRequestedPermission.requestCode)
        placeDevice()
        home.onRequestPermissionsResult(HomeActivity.LOCATION_REQUEST_CODE_IN, arrayOf(), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val sheet = located()
        assertEquals("12.971600, 77.594600", sheet.view<TextView>(R.id.lat_lng).text.toString())
        // The expected distance comes from the app's getDistance, from the office point to the
        // device fix, formatted with two decimals.
        assertEquals(String.format(Locale.ENGLISH, "%.2f km from office", Solvalor.getDistance(12.9249045, 77.5860112, 12.9716, 77.5946)),
            sheet.view<TextView>(R.id.distance).text.toString())
        submit(sheet)
        assertEquals("Day in marked", toast())
        // A marked day in sets DAY_IN, records the user at the backend, swaps the day-in button
        // for day out, and shows the day-in time.
        assertTrue(pref.getBoolean(Solvalor.DAY_IN, false))
        assertTrue(backend.dayIn.contains("asha"))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.day_out).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.day_in).visibility)
        assertTrue(home.text(R.id.last_login).startsWith("Day in: "))
    }

    @Test
    fun dayInUnreachableOrRefusedKeepsTheSheetWhichRelocatesAndCancels() {
        session()
        // The backend already has the user marked in, so a submit that does reach it is refused.
        backend.dayIn.add("asha")
        placeDevice()
        val home = home()
        home.click(R.id.day_in)
        // The backend is stopped after the click: the sheet still locates the device, and only the
        // submit fails.
        backend.stop()
        submit(located())
        assertEquals(app.getString(R.string.check_connection), toast())
        assertEquals(View.VISIBLE, dialog().view<View>(R.id.submit).visibility)
        backend = shopbackend.ShopBackend.startForApp()
        // The new backend starts without the earlier session or day-in mark, so both are set up
        // again.
        session()
        backend.dayIn.add("asha")
        submit(located())
        assertEquals("You are already in", toast())
        // A refused day in leaves the local flag unset and keeps the sheet open.
        assertFalse(pref.getBoolean(Solvalor.DAY_IN, false))
        assertTrue(dialog().isShowing)
        val first = dialog()
        first.view<View>(R.id.relocate).performClick()
        // Relocate swaps in a new sheet, so the wait needs a different dialog object whose submit
        // is visible.
        until { dialog() !== first && dialog().view<View>(R.id.submit).visibility == View.VISIBLE }
        assertFalse(first.isShowing)
        dialog().view<View>(R.id.cancel).performClick()
        assertFalse(dialog().isShowing)
    }

    @Test
    fun dayOutClearsDayIn() {
        session()
        backend.dayIn.add("asha")
        // The local flag and time say the user is in, so day out has both to reset; the time is
        // expected to become 0.
        pref.edit().putBoolean(Solvalor.DAY_IN, true).putLong(Solvalor.DAY_IN_TIME, System.currentTimeMillis()).commit()
        placeDevice()
        val home = home()
        home.click(R.id.day_out)
        submit(located())
        assertEquals("Day out marked", toast())
        assertFalse(pref.getBoolean(Solvalor.DAY_IN, true))
        assertEquals(0L, pref.getLong(Solvalor.DAY_IN_TIME, -1))
        assertFalse(backend.dayIn.contains("asha"))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.day_in).visibility)
    }

    @Test
    fun moreOptionsOpenScreensWithSessionElseLogin() {
        // Without a session the claim entry opens the login sheet and starts no activity.
        val home = home()
        home.click(R.id.more_options)
        dialog().view<View>(R.id.claim_expenses).performClick()
        assertNotNull(dialog().findViewById<EditText>(R.id.username))
        assertEquals(null, shadowOf(home).nextStartedActivity)
        session()
        home.click(R.id.more_options)
        dialog().view<View>(R.id.my_expenses).performClick()
        assertEquals(MyExpensesActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.click(R.id.more_options)
        dialog().view<View>(R.id.request_leave).performClick()
        // The leave entry only shows the coming-soon toast.
        assertEquals(app.getString(R.string.coming_soon), toast())
    }

    @Test
    fun languageChoiceShowsLaterScreensInIt() {
        val home = home()
        home.click(R.id.btn_lang)
        choose("हिन्दी")
        // The chosen code is stored in LANG_PREF. A newly built home screen then shows its text in
        // that language, and choosing English brings the English text back.
        assertEquals("hi", app.getSharedPreferences(Solvalor.LANG_PREF, Context.MODE_PRIVATE).getString(Solvalor.LANG_CODE, null))
        assertEquals("दिन शुरू", home().text(R.id.day_in))
        home.click(R.id.btn_lang)
        choose("English")
        assertEquals("Day in", home().text(R.id.day_in))
    }
}
