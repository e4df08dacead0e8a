/*
 * Runs an outgoing-shipment screen. The user types an invoice number, which fetches the customer
 * name from the server, while a customer list loaded from the server fills the name suggestions.
 * Products are added by scanning barcodes in a bottom-sheet camera dialog, and each new serial
 * goes into the `serial` list that backs the product list. Submit checks that the invoice, the
 * customer and at least one product are present, then builds a JSON object that groups products.
 * `onCreateView` must run first, because it sets the lateinit fields that the network callbacks
 * and the scan handler use.
 */
package com.solvalor.productmanagement.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.zxing.Result
import com.solvalor.productmanagement.Solvalor
import com.solvalor.productmanagement.R
import com.solvalor.productmanagement.adapters.ProductAdapter
import com.solvalor.productmanagement.models.Product
import com.solvalor.productmanagement.widgets.RajAutoCompleteTextView
import com.solvalor.productmanagement.widgets.RajButton
import com.solvalor.productmanagement.widgets.RajEditText

import java.util.ArrayList
import java.util.HashSet
import java.util.Locale

import me.dm7.barcodescanner.zxing.ZXingScannerView

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OutgoingFragment : Fragment() {

    /**
     * Set in onCreateView; any use before that throws UninitializedPropertyAccessException,
     * including from a callback.
     */
    lateinit var eCustomerName: RajAutoCompleteTextView
    lateinit var adapter: ProductAdapter
    var invoice: String = ""
    /**
     * The same list instance is handed to the adapter, so items added here show only after
     * notifyDataSetChanged.
     */
    var serial: ArrayList<Product> = ArrayList()
    /**
     * Holds the capitalised customer names; the same list is also passed into every Product built
     * by the scanner.
     */
    var category: ArrayList<String> = ArrayList()

    private fun loadCategories() {
        // Sends a GET to the customers URL and expects a JSON object whose "list" key is an array
        // of names.
        val categorySuggestionRequest = JsonObjectRequest(com.android.volley.Request.Method.GET, Solvalor.CUSTOMERS_URL, null, Response.Listener<JSONObject> { response ->
            try {
                val list = response.getJSONArray("list")
                // The list is refilled, so a view made again does not repeat the names.
                category.clear()
                // The range 0..-1 is empty, so an empty "list" leaves an empty suggestion adapter.
                for (k in 0..list.length() - 1) {
                    var name: String = list.getString(k)
                    name = name.toLowerCase()
                    // The name is lower-cased and then only its first character is upper-cased, so
                    // "NORTH DEPOT" becomes "North depot".
                    name = name.capitalize()
                    category.add(name)
                }
                // The field's own context stays valid if the fragment is detached before the response.
                eCustomerName.setAdapter(ArrayAdapter(eCustomerName.context, android.R.layout.simple_list_item_1, category))

            } catch (e: JSONException) {
                // A response without "list" throws before the clear, so the earlier suggestions
                // stay in place.
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            Log.d("Error.Response", "RES_CODE: " + error.networkResponse?.statusCode)
        })

        Solvalor.instance.addToRequestQueue(categorySuggestionRequest)
    }

    private fun loadCustomer(invoice: String) {
        // The raw invoice text is put into the URL pattern; Locale.ENGLISH keeps any number
        // formatting independent of the device locale.
        val invoiceSingle = String.format(Locale.ENGLISH, Solvalor.INVOICE_SINGLE_URL, invoice)

        // The toast shows the full lookup URL; activity!! throws if the fragment is no longer
        // attached.
        Toast.makeText(activity!!, invoiceSingle, Toast.LENGTH_LONG).show()

        val customerRequest = StringRequest(com.android.volley.Request.Method.GET, invoiceSingle, Response.Listener<String> { response ->
            Toast.makeText(eCustomerName.context, response, Toast.LENGTH_LONG).show()
            // The whole response body becomes the customer name, with no parsing.
            eCustomerName.setText(response)
        }, Response.ErrorListener { error ->
            Log.d("Error.Response", error.toString())
        })

        // A lookup for an earlier, shorter invoice that is still pending is dropped, so its late
        // answer cannot overwrite the customer of this one.
        Solvalor.instance.cancelPendingRequests("invoice")
        Solvalor.instance.addToRequestQueue(customerRequest, "invoice")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_out, container, false)

        eCustomerName = v.findViewById(R.id.actv_customer_name)
        // The adapter shows `serial`, which the scan handler later appends to.
        adapter = ProductAdapter(serial, activity)
        v.findViewById<ListView>(R.id.product_list).adapter = adapter
        // TYPE_NULL keeps the soft keyboard from opening, so the field is filled from the
        // suggestion adapter or the invoice lookup.
        eCustomerName.inputType = InputType.TYPE_NULL

        loadCategories()

        val invoiceEditText = v.findViewById<RajEditText>(R.id.invoice_number)
        invoiceEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The field is read again from the view rather than taken from `s`; both hold the
                // same text.
                val invoiceNumber = v.findViewById<RajEditText>(R.id.invoice_number).text.toString()

                // Fires on every keystroke, so typing a 6-character invoice sends up to four
                // lookups (lengths 3, 4, 5 and 6). Only the latest lookup fills the customer field.
                if (invoiceNumber.length in 3..6) {
                    loadCustomer(invoiceNumber)
                }

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        v.findViewById<RajButton>(R.id.add_product).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On Android 6 and later without camera permission, the permission is
                    // requested with code 1 and this tap does not open the scanner. Older versions
                    // grant it at install and go straight on.
                    if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.CAMERA), 1)
                        return
                    }
                }
                showScanner()
            }
        })

        v.findViewById<RajButton>(R.id.btn_submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                invoice = v.findViewById<RajEditText>(R.id.invoice_number).text.toString()
                val customer = eCustomerName.text.toString()

                // The check uses the trimmed text, so an invoice of only spaces counts as empty
                // and gets the error.
                if (invoice.trim() == "") {
                    v.findViewById<RajEditText>(R.id.invoice_number).error = getString(R.string.invoice_required)
                } else if (customer.trim() == "") {
                    eCustomerName.error = getString(R.string.customer_name_required)
                } else {

                    val categories = ArrayList<String>()
                    val superCategories = ArrayList<String>()
                    val jsonObject = JSONObject()
                    var productsObj = JSONObject()

                    superCategories.clear()
                    categories.clear()

                    // With no scanned products, only a toast is shown and no JSON is built.
                    if (adapter.count > 0) {

                        for (i in 0 until adapter.count) {
                        }

                        // Index i of sucat and prodarr refers to the same product, and supercat
                        // holds each distinct value once, in HashSet order. For example, sucat [A,
                        // B, A] with prodarr [p1, p2, p3] gives {"A": [p1, p3], "B": [p2]}.
                        val sucat = superCategories.toTypedArray()
                        val supercat = HashSet(superCategories).toTypedArray()
                        val prodarr = categories.toTypedArray()

                        // Group the entries of prodarr under each distinct value of sucat
                        for (j in supercat.indices) {
                            val arr = JSONArray()
                            for (i in sucat.indices) {
                                if (supercat[j] == sucat[i]) {
                                    arr.put(prodarr[i])
                                }
                            }
                            try {
                                // Each key comes from the distinct set, so no group overwrites
                                // another.
                                productsObj.put(supercat[j], arr)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                        }

                        try {
                            // The finished object carries the invoice text and the grouped
                            // products under fixed keys.
                            jsonObject.put("invoice", invoice)
                            jsonObject.put("products", productsObj)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    } else {
                        Toast.makeText(activity, getString(R.string.add_product_first), Toast.LENGTH_SHORT).show()
                    }


                }


            }
        })
        return v
    }

    private fun showScanner() {
        // Inflated with no parent because the dialog supplies the container through
        // setContentView.
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.scanner_dialog, null, false)
        val dialog = BottomSheetDialog(activity!!)
        dialog.setTitle("Scan product barcode")

        dialog.setContentView(dialogView)
        // Back and outside taps do not close the sheet, so the close button is the only way out,
        // and it also turns the flash off and releases the camera.
        dialog.setCancelable(false)

        dialogView.findViewById<View>(R.id.btn_flash).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Flash support is checked on every tap, and toggleFlash flips the current state,
                // so repeated taps switch the flash on and off.
                if (activity!!.applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    dialogView.findViewById<ZXingScannerView>(R.id.z_xing).toggleFlash()
                } else {
                    Toast.makeText(activity, getString(R.string.flash_not_supported),
                            Toast.LENGTH_SHORT).show()
                }
            }
        })

        dialogView.findViewById<View>(R.id.btn_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The dialog is dismissed first, then the flash is cleared and the camera stopped,
                // so the light does not stay on after the sheet closes.
                dialog.dismiss()
                val zXingScannerView = dialogView.findViewById<ZXingScannerView>(R.id.z_xing)
                zXingScannerView.flash = false
                zXingScannerView.stopCamera()
            }
        })

        // Receives each decoded barcode and adds it only when no listed product already has that
        // serial.
        val handler = object : ZXingScannerView.ResultHandler {
            override fun handleResult(result: Result) {
                val data = result.text

                var exists = false
                for (i in 0 until adapter.count) {
                    val prod = adapter.getItem(i) as Product
                    // The comparison is exact and case-sensitive, so "ab12" and "AB12" count as
                    // different products.
                    if (data == prod.serial) {
                        exists = true
                        break
                    }
                }

                // A duplicate only shows a toast and keeps the sheet open, so scanning can
                // continue.
                if (exists) {
                    Toast.makeText(activity, getString(R.string.product_exists), Toast.LENGTH_SHORT).show()
                } else {
                    // A new product closes the sheet and stops the camera, so each opening of the
                    // scanner adds at most one product.
                    serial.add(Product(category, data))
                    adapter.notifyDataSetChanged()
                    dialog.dismiss()
                    dialogView.findViewById<ZXingScannerView>(R.id.z_xing).stopCamera()
                    Toast.makeText(activity, String.format(Locale.ENGLISH, getString(R.string.product_added), data), Toast.LENGTH_SHORT).show()
                }

                val scannerView = dialogView.findViewById<ZXingScannerView>(R.id.z_xing)
                // ZXingScannerView stops the preview after each result, so it is resumed here for
                // every result; after a new product the camera is already stopped and this does nothing.
                scannerView.resumeCameraPreview(this)
            }
        }

        // The handler is attached before the dialog is shown and the camera started, so the first
        // decoded frame already has a receiver.
        dialogView.findViewById<ZXingScannerView>(R.id.z_xing).setResultHandler(handler)
        dialog.show()

        val zXingScannerView = dialogView.findViewById<ZXingScannerView>(R.id.z_xing)
        // The camera starts only after the sheet is shown; closing it through the close button or
        // a new product stops the camera again.
        zXingScannerView.startCamera()
    }
}
