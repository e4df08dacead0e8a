/*
 * Base for the app's Robolectric tests. A ShopBackend is started before each test and stopped
 * after it. Helpers pump the main looper until a condition holds, log a user in directly over
 * HTTP, and read the latest toast, dialog and popup window. A test that stops the backend partway
 * must start a new one and assign it to backend, so that stopBackend stops the running instance.
 */
package com.solvalor.productmanagement

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import shopbackend.ShopBackend
import java.net.HttpURLConnection
import java.net.URL

/** Each test talks to a fresh shop-backend stand-in at the app's base URL. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: ShopBackend
    val app: Solvalor get() = RuntimeEnvironment.getApplication() as Solvalor
    val pref get() = app.getSharedPreferences(Solvalor.LOGIN_PREF, Context.MODE_PRIVATE)

    @Before
    fun startBackend() {
        backend = ShopBackend.startForApp()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Runs the main looper until the condition holds, so Volley's and the tasks' answers arrive. */
    fun until(condition: () -> Boolean) {
        // Gives up after ten seconds. Each pass runs the queued main-looper work and then sleeps
        // 10 ms, so background threads get time to post their results.
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Logs the user in at the backend and stores the session as the app's login does. */
    fun session(user: String = "asha"): String {
        val connection = URL(Solvalor.BASE_URL + "m/mobile_login/").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write(JSONObject().put("username", user).put("password", user + "123").toString().toByteArray()) }
        val token = JSONObject(connection.inputStream.reader().readText()).getString("token")
        // commit writes synchronously, so the session is already stored when the activity under
        // test starts and reads it.
        pref.edit().putBoolean(Solvalor.SESSION, true).putString(Solvalor.USER_TOKEN, token).putString(Solvalor.USER_NAME, user).commit()
        return token
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    fun popup(): PopupWindow = shadowOf(app).latestPopupWindow

    /** Clicks the entry of the latest popup menu that shows the text. */
    fun choose(text: String) {
        // Every child of the popup's content is cast to a TextView, matching how PopupMenu builds
        // its items. If no entry has the text, first throws and the test fails.
        val list = popup().contentView as android.view.ViewGroup
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == text }.performClick()
        // Idling runs any work the chosen option's listener posted, before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The !! makes a missing view fail at the lookup rather than at some later use.
     */
    fun <T : View> Dialog.view(id: Int): T = findViewById<T>(id)!!
}
