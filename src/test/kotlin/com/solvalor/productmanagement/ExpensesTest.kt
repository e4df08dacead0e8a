/*
 * Tests the expense claim screen and the claims list against the backend. Each test builds
 * ExpensesActivity or MyExpensesActivity with Robolectric, fills fields and clicks views, then
 * waits with until for network results. It then checks toasts, view state and the claims the
 * backend recorded. The bill field is fed three ways: a typed file path, a gallery content uri,
 * and a camera output uri. The camera case includes a run where the activity is rebuilt from saved
 * state.
 */
package com.solvalor.productmanagement

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.solvalor.productmanagement.activities.ExpensesActivity
import com.solvalor.productmanagement.activities.MyExpensesActivity
import com.solvalor.productmanagement.widgets.BottomDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import shopbackend.ShopBackend
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ExpensesTest : AppTest() {

    /**
     * Logs in, then waits until the expense-type spinner holds three entries, the sign that the
     * types request has been answered.
     */
    private fun claimScreen(): ExpensesActivity {
        session()
        val screen = Robolectric.buildActivity(ExpensesActivity::class.java).setup().get()
        until { screen.findViewById<Spinner>(R.id.expense_type).count == 3 }
        return screen
    }

    @Test
    fun claimFormSaysWhenTypesFailAndRetries() {
        session()
        // With the backend stopped before the activity starts, the types request fails and the
        // retry view appears.
        backend.stop()
        val screen = Robolectric.buildActivity(ExpensesActivity::class.java).setup().get()
        val retry = screen.findViewById<View>(R.id.btn_retry)
        until { retry.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.check_connection), screen.findViewById<TextView>(R.id.error_message).text.toString())
        // A new backend replaces the stopped one and is stored in backend so that the @After hook
        // stops it.
        backend = ShopBackend.startForApp()
        retry.performClick()
        until { screen.findViewById<Spinner>(R.id.expense_type).count == 3 }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.main_layout).visibility)
    }

    private fun ExpensesActivity.field(id: Int) = findViewById<EditText>(id)

    private fun ExpensesActivity.fill(title: String, date: String, amount: String, bill: String) {
        field(R.id.expense_title).setText(title)
        field(R.id.expense_date).setText(date)
        field(R.id.expense_amount).setText(amount)
        field(R.id.bill).setText(bill)
    }

    @Test
    fun claimPostsTheFormWithTheBill() {
        val screen = claimScreen()
        val bill = File(app.cacheDir, "taxi.jpg")
        // The bill file is 300 bytes long, and the claim's image value is compared with that
        // length below.
        bill.writeBytes(ByteArray(300) { it.toByte() })
        // Spinner position 1 is the type the backend then records as Food.
        screen.findViewById<Spinner>(R.id.expense_type).setSelection(1)
        screen.fill("Taxi to client", "2026-12-10", "250", bill.path)
        screen.findViewById<View>(R.id.btn_submit).performClick()
        until { screen.isFinishing }
        // The confirmation toast is checked only after the screen has finished, which shows that a
        // successful claim closes the screen.
        assertEquals(app.getString(R.string.claim_submitted), toast())
        val claim = backend.claims.single()
        assertEquals("Food", claim.type)
        assertEquals("Taxi to client", claim.title)
        assertEquals(250.0, claim.amount, 0.0)
        assertEquals(300, claim.image)
    }

    @Test
    fun fieldErrorsStopTheClaim() {
        val screen = claimScreen()
        val submit = screen.findViewById<View>(R.id.btn_submit)
        submit.performClick()
        assertEquals(app.getString(R.string.expense_title_error), screen.field(R.id.expense_title).error)
        screen.fill("Lunch", "", "", "")
        submit.performClick()
        assertEquals(app.getString(R.string.expense_date_error), screen.field(R.id.expense_date).error)
        screen.fill("Lunch", "2026-12-10", "", "")
        // Each click stops at the first failing field, in order: title, date, amount, then amount
        // size.
        submit.performClick()
        assertEquals(app.getString(R.string.expense_amount_error), screen.field(R.id.expense_amount).error)
        // 9.5 is rejected as too small, while the 120 and 250 used elsewhere in this class are
        // accepted.
        screen.fill("Lunch", "2026-12-10", "9.5", "")
        submit.performClick()
        assertEquals(app.getString(R.string.expense_amount_small_error), screen.field(R.id.expense_amount).error)
        // There is no condition to wait on for a request that must never be sent, so the test
        // sleeps briefly before checking that no claim arrived.
        Thread.sleep(200)
        assertTrue(backend.claims.isEmpty())
    }

    @Test
    fun unreadableBillPromptsAndSubmitsWithoutIt() {
        val screen = claimScreen()
        // The path names a file that was never written, so the bill cannot be read and the screen
        // shows a prompt instead of submitting.
        screen.fill("Lunch", "2026-12-10", "120", File(app.cacheDir, "missing.jpg").path)
        screen.findViewById<View>(R.id.btn_submit).performClick()
        val prompt = dialog()
        assertTrue(prompt is BottomDialog.dialogUI)
        assertEquals(app.getString(R.string.bill_not_selected), prompt.view<TextView>(R.id.title).text.toString())
        // Choosing the positive button submits without the bill, and the backend records the claim
        // with image 0.
        prompt.view<View>(R.id.positive).performClick()
        until { screen.isFinishing }
        assertEquals(0, backend.claims.single().image)
    }

    @Test
    fun datePickerAllowsTheLast45Days() {
        val screen = claimScreen()
        screen.field(R.id.expense_date).performClick()
        val picker = dialog() as DatePickerDialog
        val now = System.currentTimeMillis()
        // maxDate must fall within the minute before the test read the clock.
        assertTrue(picker.datePicker.maxDate in now - 60000..now)
        // One hour is added before dividing by a day, so a span cut short by a clock change still
        // counts as 45. For example, 44 days 23 hours plus 1 hour is 45 days, and exactly 45 days
        // plus 1 hour also divides down to 45.
        assertEquals(45L, (picker.datePicker.maxDate - picker.datePicker.minDate + 3600000) / 86400000)
        // Three days back lies inside the range, and the field must then show that day as
        // yyyy-MM-dd.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -3) }
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(day.time), screen.field(R.id.expense_date).text.toString())
    }

    /**
     * Opens the bill menu and picks the option. It checks that the permission request used the
     * option's request code, grants camera and storage, replays the result, and returns the intent
     * the activity then started for that source.
     */
    private fun ExpensesActivity.billSourceAfterPermission(option: String, code: Int): ShadowActivity.IntentForResult {
        field(R.id.bill).performClick()
        choose(option)
        assertEquals(code, shadowOf(this).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Both result entries are 0, the value of PERMISSION_GRANTED.
        onRequestPermissionsResult(code, arrayOf(), intArrayOf(0, 0))
        return shadowOf(this).nextStartedActivityForResult
    }

    @Test
    fun billMenuPicksFromTheGalleryAfterPermissionAndRemoves() {
        val screen = claimScreen()
        val chooser = screen.billSourceAfterPermission("Gallery", 1021)
        // The gallery source is wrapped in a chooser, so the GET_CONTENT intent sits in the
        // chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        // The shadow resolver serves these bytes for the picked uri. Finding them in the file
        // named by the bill field shows the content was copied to a local file.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream("bill".toByteArray()))
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals("bill", File(screen.field(R.id.bill).text.toString()).readText())
        screen.field(R.id.bill).performClick()
        // Remove empties the bill field.
        choose("Remove")
        assertEquals("", screen.field(R.id.bill).text.toString())
    }

    private fun ExpensesActivity.receivesThePhoto(capture: ShadowActivity.IntentForResult) {
        // The camera is given a content: uri to write into, and the result arrives with null data,
        // so the activity has to remember the uri itself.
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        shadowOf(app.contentResolver).registerInputStream(output, ByteArrayInputStream("photo".toByteArray()))
        shadowOf(this).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals("photo", File(field(R.id.bill).text.toString()).readText())
    }

    @Test
    fun billMenuTakesAPhotoAfterPermission() {
        val screen = claimScreen()
        val capture = screen.billSourceAfterPermission("Camera", 1020)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        screen.receivesThePhoto(capture)
    }

    @Test
    fun billPhotoArrivesAfterTheProcessWasKilledWhileTheCameraTookIt() {
        // No session is set here; only the bill flow, which needs none, is exercised.
        val first = Robolectric.buildActivity(ExpensesActivity::class.java).setup()
        val capture = first.get().billSourceAfterPermission("Camera", 1020)
        val state = Bundle()
        // The state is saved before the teardown, so the bundle holds whatever the activity
        // stored.
        first.saveInstanceState(state).pause().stop().destroy()
        // The field is static, since set is called with a null receiver. Clearing it copies a
        // killed process losing its statics, so the rebuilt activity can find the output uri only
        // in the saved bundle.
        ExpensesActivity::class.java.getDeclaredField("outputFileUri").apply { isAccessible = true }.set(null, null)
        Robolectric.buildActivity(ExpensesActivity::class.java).setup(state).get().receivesThePhoto(capture)
    }

    private fun myExpenses() = Robolectric.buildActivity(MyExpensesActivity::class.java).setup().get()
    private fun MyExpensesActivity.message() = findViewById<TextView>(R.id.error_message).text.toString()

    @Test
    fun myExpensesListsClaimsAndTellsThePaymentStatus() {
        session()
        // Calendar months start at 0, so 10 is the eleventh month, the one the row's date text
        // shows.
        val day = Calendar.getInstance().apply { set(2026, 10, 3) }.timeInMillis
        // Two claims by different users; the single expected row shows that only the logged-in
        // user's claim is listed.
        backend.claims.add(ShopBackend.Claim(1, "asha", "Travel", "Taxi", 120.54, day, 0))
        backend.claims.add(ShopBackend.Claim(2, "ravi", "Food", "Lunch", 80.0, day, 0))
        val screen = myExpenses()
        val list = screen.findViewById<ListView>(R.id.expense_list)
        until { list.childCount == 1 }
        val row = list.getChildAt(0)
        // 120.54 is shown as 120.5, rounded to one decimal place.
        assertEquals("120.5", row.findViewById<TextView>(R.id.amount).text.toString())
        assertEquals("Nov 3, 2026", row.findViewById<TextView>(R.id.date).text.toString())
        assertEquals("Travel", row.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Taxi", row.findViewById<TextView>(R.id.description).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.error_message).visibility)
        row.performClick()
        // Advances the main looper's clock by 400 ms, so delayed posts run as well as the ones
        // already due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue((popup().contentView as TextView).text.startsWith(app.getString(R.string.pending_payment)))
    }

    @Test
    fun myExpensesEmptyAndFailedStatesRetry() {
        val screen = myExpenses()
        // No session exists yet, so loading the list fails and the connection message shows.
        until { screen.message() == app.getString(R.string.check_connection) }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btn_retry).visibility)
        session()
        screen.findViewById<View>(R.id.btn_retry).performClick()
        // After login the user has no claims, so the empty message shows, and retry stays visible
        // in that state too.
        until { screen.message() == app.getString(R.string.no_expenses) }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btn_retry).visibility)
    }
}
