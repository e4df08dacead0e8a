/*
 * Tests the goods screen: its two tabs, the prompt before leaving, and the outgoing and incoming
 * pages with their suggestions, scanner sheet and product lists. A scan opens the ZXing scanner
 * sheet, reads the sheet's camera through reflection, and feeds the scanner a hand-built preview
 * frame that holds a generated QR code. Tests then check the toast, whether the sheet closed and
 * whether its camera was released.
 */
package com.solvalor.productmanagement

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.hardware.Camera
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solvalor.productmanagement.activities.ProductActivity
import com.solvalor.productmanagement.fragments.IncomingFragment
import com.solvalor.productmanagement.fragments.OutgoingFragment
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.core.CameraWrapper
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.net.Socket
import java.net.URI

class GoodsTest : AppTest() {

    private fun goods() = Robolectric.buildActivity(ProductActivity::class.java).setup().get()

    /**
     * Returns the view of the first fragment of the given type; the !! fails the test if that
     * fragment has no view yet.
     */
    private inline fun <reified T : Fragment> ProductActivity.page(): View =
        supportFragmentManager.fragments.first { it is T }.view!!

    /** The camera the latest scanner sheet opened. */
    private lateinit var scannerCamera: Camera

    /**
     * Clicks the page's add button, then waits until the scanner has added its preview and can
     * compute a framing rect for a 480 by 480 preview, the size scan uses.
     */
    private fun openScanner(page: View): ZXingScannerView {
        page.findViewById<View>(R.id.add_product).performClick()
        val scanner = dialog().view<ZXingScannerView>(R.id.z_xing)
        until { scanner.childCount > 1 && scanner.getFramingRectInPreview(480, 480) != null }
        // The camera sits in a private field of BarcodeScannerView, and the test needs that exact
        // instance to check when it is released.
        val wrapper = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }
        scannerCamera = (wrapper.get(scanner) as CameraWrapper).mCamera
        return scanner
    }

    /** Opens the scanner sheet and shows its camera a frame holding a QR code of the text. */
    private fun scan(page: View, text: String): Dialog {
        val scanner = openScanner(page)
        val sheet = dialog()
        val camera = Camera.open()
        // onPreviewFrame is handed this camera, with the preview size set to 480 by 480 to match
        // the row width used for the frame below.
        camera.parameters = camera.parameters.apply { setPreviewSize(480, 480) }
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 100, 100)
        // Every byte starts as -1. Each set module of the 100 by 100 code writes 0 at row y+110
        // and column x+110 of a 480-wide grid; for example, module (0,0) lands at 110*480+110 =
        // 52910.
        val frame = ByteArray(480 * 720) { -1 }
        for (y in 0 until 100) for (x in 0 until 100) if (code.get(x, y)) frame[(y + 110) * 480 + x + 110] = 0
        // The wait is for a different latest toast, not just any toast, because an earlier scan's
        // toast is still the latest one.
        val before = toast()
        scanner.onPreviewFrame(frame, camera)
        until { toast() != before }
        return sheet
    }

    private fun cameraReady() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Registers a back-facing camera 0, so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    }

    @Test
    fun goodsScreenHasBothTabsAndAsksBeforeLeaving() {
        val goods = goods()
        val tabs = goods.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Goods out", "Goods in"), (0..1).map { (tabs.getTabAt(it)!!.customView as TextView).text.toString() })
        // Declining the leave prompt keeps the screen. Accepting it finishes the screen, which is
        // checked once the looper has run.
        goods.onBackPressed()
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertFalse(goods.isFinishing)
        goods.onBackPressed()
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(goods.isFinishing)
    }

    @Test
    fun goodsOutFillsTheCustomerScansAndRemovesProducts() {
        cameraReady()
        val page = goods().page<OutgoingFragment>()
        val customer = page.findViewById<AutoCompleteTextView>(R.id.actv_customer_name)
        until { customer.adapter != null }
        // The suggestions must arrive from the backend in exactly this order.
        assertEquals(listOf("Fresh fruit", "Dairy", "Bakery"), (0 until customer.adapter.count).map { customer.adapter.getItem(it) })
        // Entering the invoice number is what leads to the customer field being filled from the
        // backend.
        page.findViewById<EditText>(R.id.invoice_number).setText("INV101")
        until { customer.text.toString() == "Acme Stores" }
        // The first scan adds the product, closes the sheet and releases its camera. Scanning the
        // same serial again only warns: the sheet stays open and its camera is held until close is
        // clicked.
        val sheet = scan(page, "SN-1001")
        assertEquals("Product SN-1001 added", toast())
        assertFalse(sheet.isShowing)
        assertTrue(shadowOf(scannerCamera).isReleased)
        val again = scan(page, "SN-1001")
        assertEquals(app.getString(R.string.product_exists), toast())
        assertTrue(again.isShowing)
        assertFalse(shadowOf(scannerCamera).isReleased)
        again.view<View>(R.id.btn_close).performClick()
        assertTrue(shadowOf(scannerCamera).isReleased)
        val list = page.findViewById<ListView>(R.id.product_list)
        until { list.childCount == 1 }
        assertEquals("SN-1001", list.getChildAt(0).findViewById<TextView>(R.id.serial_no).text.toString())
        list.getChildAt(0).findViewById<View>(R.id.remove_item).performClick()
        // Removal updates the adapter at once, so the count is checked without waiting.
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun goodsAnswersArrivingAfterTheScreenIsLeftStillFillItsFields() {
        // A request whose body is late holds the backend, so the app's answers come after it closes.
        val hold = Socket("127.0.0.1", URI(Solvalor.BASE_URL).port)
        // The header promises two body bytes and sends none yet, so the backend stays on this
        // request while the screen sends its own.
        hold.getOutputStream().write("POST /m/mobile_login/ HTTP/1.1\r\nHost: app\r\nContent-Length: 2\r\n\r\n".toByteArray())
        val screen = Robolectric.buildActivity(ProductActivity::class.java).setup()
        val supplier = screen.get().page<IncomingFragment>().findViewById<AutoCompleteTextView>(R.id.supplier_name)
        val page = screen.get().page<OutgoingFragment>()
        val customer = page.findViewById<AutoCompleteTextView>(R.id.actv_customer_name)
        page.findViewById<EditText>(R.id.invoice_number).setText("INV101")
        // The screen is torn down while its requests are still waiting for answers.
        screen.pause().stop().destroy()
        // Sending the two promised bytes and closing the socket ends the held request, so the
        // backend gets to the screen's requests.
        hold.use { it.getOutputStream().write("{}".toByteArray()) }
        // The views were fetched before destroy; they must still be filled, so the answers are
        // applied even though the screen is gone.
        until { supplier.adapter != null && customer.adapter != null && customer.text.toString() == "Acme Stores" }
    }

    @Test
    fun goodsOutSubmitNeedsInvoiceCustomerAndAProduct() {
        val page = goods().page<OutgoingFragment>()
        val invoice = page.findViewById<EditText>(R.id.invoice_number)
        val customer = page.findViewById<EditText>(R.id.actv_customer_name)
        val submit = page.findViewById<View>(R.id.btn_submit)
        // The checks run in order: invoice, then customer, then at least one product. Each click
        // stops at the first rule that fails.
        submit.performClick()
        assertEquals(app.getString(R.string.invoice_required), invoice.error)
        invoice.setText("ZZ")
        submit.performClick()
        assertEquals(app.getString(R.string.customer_name_required), customer.error)
        customer.setText("Walk-in")
        submit.performClick()
        assertEquals(app.getString(R.string.add_product_first), toast())
    }

    @Test
    fun goodsInSuggestsSuppliersScansWithCategoriesAndAsksPhoneState() {
        cameraReady()
        val goods = goods()
        val page = goods.page<IncomingFragment>()
        val supplier = page.findViewById<AutoCompleteTextView>(R.id.supplier_name)
        until { supplier.adapter != null }
        assertEquals(listOf("Green Farms", "Milky Way Dairy"), (0 until supplier.adapter.count).map { supplier.adapter.getItem(it) })
        // On the incoming page a scan also releases the camera, and closing a sheet without
        // scanning releases it as well.
        scan(page, "IN-77")
        assertTrue(shadowOf(scannerCamera).isReleased)
        openScanner(page)
        dialog().view<View>(R.id.btn_close).performClick()
        assertTrue(shadowOf(scannerCamera).isReleased)
        val list = page.findViewById<ListView>(R.id.product_list)
        until { list.childCount == 1 }
        val category = list.getChildAt(0).findViewById<AutoCompleteTextView>(R.id.spin_product_category)
        // Each scanned row offers categories, starting with the backend's first category.
        assertEquals("Fresh fruit", category.adapter.getItem(0))
        page.findViewById<View>(R.id.btn_submit).performClick()
        // Submitting with a product first asks for the phone-state permission, and for nothing
        // else.
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), shadowOf(goods).lastRequestedPermission.requestedPermissions.toList())
    }
}
