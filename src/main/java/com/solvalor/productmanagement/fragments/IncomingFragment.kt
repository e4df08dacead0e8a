/*
 * Builds a list of products for an incoming delivery by scanning their barcodes. When the view is
 * created, two Volley GET requests fill the supplier suggestions and the category list. The "add
 * product" button checks camera permission and then opens a bottom-sheet scanner. Each scanned
 * code not already in the list becomes a Product that is appended to serial, the list the
 * ProductAdapter displays. The view must exist before the requests run, because their callbacks
 * write into eSuppliers and the adapter reads serial.
 */
package com.solvalor.productmanagement.fragments

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.content.pm.PackageManager.FEATURE_CAMERA_FLASH
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.zxing.Result
import com.solvalor.productmanagement.Solvalor
import com.solvalor.productmanagement.R
import com.solvalor.productmanagement.adapters.ProductAdapter
import com.solvalor.productmanagement.models.Product
import com.solvalor.productmanagement.widgets.RajAutoCompleteTextView
import com.solvalor.productmanagement.widgets.RajButton
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.json.JSONException
import java.util.Locale

class IncomingFragment : Fragment() {
    /**
     * Assigned in onCreateView before loadSuppliers runs, because the response callback sets its
     * adapter.
     */
    lateinit var eSuppliers: RajAutoCompleteTextView
    lateinit var adapter: ProductAdapter
    /**
     * Backing list handed to ProductAdapter; every addition must be followed by
     * notifyDataSetChanged for the row to appear.
     */
    var serial: ArrayList<Product> = ArrayList()
    /**
     * Filled asynchronously, so a product scanned before the categories response arrives gets the
     * list as it stands then.
     */
    var category: ArrayList<String> = ArrayList()
    var suppliers: ArrayList<String> = ArrayList()

    // Load the names of suppliers from server
    private fun loadSuppliers() {
        // Expects an object whose "list" field is an array of strings. If "list" is missing,
        // nothing is cleared. If an element fails part-way, the list is left partly filled and no
        // adapter is set.
        val jsonRequest = JsonObjectRequest(Request.Method.GET, Solvalor.SUPPLIERS_NAME, null,
                Response.Listener {
                    try {
                        val jsonArray = it.getJSONArray("list")
                        val size = jsonArray.length()
                        // The list is refilled, so a view made again does not repeat the names.
                        suppliers.clear()
                        for (i in 0 until size)
                            suppliers.add(jsonArray.getString(i))
                        // Suggestions become available only after the response arrives; until then
                        // the field has no adapter. The field's own context stays valid after the
                        // fragment is detached.
                        eSuppliers.setAdapter<ArrayAdapter<String>>(ArrayAdapter<String>(eSuppliers.context,
                                R.layout.simple_list_item, R.id.item, suppliers))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener {
                    // networkResponse is absent on timeouts or lost connections, so the safe call
                    // logs "null" instead of throwing.
                    Log.d("Error.Response", "RES_CODE: " + it.networkResponse?.statusCode)
                })
        Solvalor.instance.addToRequestQueue(jsonRequest)

    }

    // Load the names of categories from server
    private fun loadCategories() {
        // Uses Solvalor.CUSTOMERS_URL and expects the same "list" array shape as the suppliers
        // response.
        val jsonRequest = JsonObjectRequest(Request.Method.GET, Solvalor.CUSTOMERS_URL, null,
                Response.Listener {
                    try {
                        val jsonArray = it.getJSONArray("list")
                        val size = jsonArray.length()
                        category.clear()
                        for (i in 0 until size) {
                            val s: String = jsonArray.getString(i)
                            // Lowercases the text and then uppercases only the first character, so
                            // "RICE BAGS" becomes "Rice bags".
                            category.add(s.toLowerCase().capitalize())
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener {
                    Log.d("Error.Response", "RES_CODE: " + it.networkResponse?.statusCode)
                })
        // Added to Solvalor.queue directly, whereas loadSuppliers goes through
        // Solvalor.instance.addToRequestQueue.
        Solvalor.queue.add(jsonRequest)
    }

    // Show the bottomsheet from the bottom of the screen
    @SuppressLint("InflateParams")
    private fun showScanner() {
        // Inflated without a parent because the dialog supplies one; this is why InflateParams is
        // suppressed.
        val container = LayoutInflater.from(activity).inflate(R.layout.scanner_dialog, null, false)
        val dialog = BottomSheetDialog(activity!!)
        dialog.setContentView(container)
        // Back presses and outside touches cannot close the sheet, so it closes only through the
        // close button or a new scan, and both of those paths stop the camera.
        dialog.setCancelable(false)

        // If flash light present then toggle it otherwise display a toast
        container.findViewById<Button>(R.id.btn_flash).setOnClickListener {
            // activity!! throws if the fragment is detached while the sheet is open.
            if (activity?.applicationContext!!.packageManager
                            .hasSystemFeature(FEATURE_CAMERA_FLASH)) {
                container.findViewById<ZXingScannerView>(R.id.z_xing).toggleFlash()
            } else {
                Toast.makeText(activity, getString(R.string.flash_not_supported), Toast.LENGTH_SHORT).show()
            }
        }


        container.findViewById<Button>(R.id.btn_close).setOnClickListener {
            dialog.dismiss()
            // Turns the torch off and releases the camera so neither stays on once the sheet is gone.
            container.findViewById<ZXingScannerView>(R.id.z_xing).flash = false
            container.findViewById<ZXingScannerView>(R.id.z_xing).stopCamera()
        }

        // The scanner view calls this once per decoded barcode.
        val resultHandler = object : ZXingScannerView.ResultHandler {
            override fun handleResult(result: Result) {
                var isNew = true
                val code = result.text

                // Linear search comparing the code with each displayed product's serial; the cast
                // assumes every adapter item is a Product.
                for (i in 0 until adapter.count) {
                    val item = adapter.getItem(i) as Product
                    if (code == item.serial) {
                        isNew = false
                        break
                    }
                }
                if (isNew) {
                    // Add the scanned product to the list
                    val product = Product(category, code)
                    serial.add(product)
                    adapter.notifyDataSetChanged()
                    dialog.dismiss()
                    container.findViewById<ZXingScannerView>(R.id.z_xing).stopCamera()
                    // The string is formatted with Locale.ENGLISH, so the scanned code is inserted
                    // in the same way whatever the device locale.
                    Toast.makeText(activity, String.format(Locale.ENGLISH, getString(R.string.product_added), code), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, getString(R.string.product_exists), Toast.LENGTH_SHORT).show()
                }

                // Resume scanning; once the camera is stopped above, this does nothing.
                container.findViewById<ZXingScannerView>(R.id.z_xing).resumeCameraPreview(this)
            }
        }

        // Register the handler for scan results.
        container.findViewById<ZXingScannerView>(R.id.z_xing).setResultHandler(resultHandler)
        // Start the camera once the dialog is shown
        dialog.show()
        container.findViewById<ZXingScannerView>(R.id.z_xing).startCamera()
    }


    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): android.view.View? {
        val view = inflater.inflate(R.layout.fragment_in, container, false)
        eSuppliers = view.findViewById(R.id.supplier_name)
        // The adapter wraps serial before either request runs, so scans can be shown at once.
        adapter = ProductAdapter(this.serial, activity)
        view.findViewById<ListView>(R.id.product_list).adapter = adapter
        loadSuppliers()
        loadCategories()
        // Request code 1; when permission is missing, the click only asks for it and returns, so
        // the scanner opens on a later tap once permission is granted.
        view.findViewById<RajButton>(R.id.add_product).setOnClickListener {
            // Check for camera status
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((ContextCompat.checkSelfPermission(activity!!, android.Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(activity!!, arrayOf
                    (android.Manifest.permission.CAMERA), 1)
                    return@setOnClickListener
                }
            }
            // Show the scanner in a bottom sheet
            showScanner()
        }
        // On API 23 and above, without READ_PHONE_STATE, this requests it with code 1201;
        // otherwise the click has no effect.
        view.findViewById<RajButton>(R.id.btn_submit).setOnClickListener {
            // Request the phone state permission if not granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((ContextCompat.checkSelfPermission(activity!!, android.Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(activity!!, arrayOf
                    (android.Manifest.permission.READ_PHONE_STATE), 1201)
                }
            }
        }
        return view
    }
}
