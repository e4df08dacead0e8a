/*
 * Lets a signed-in user file an expense claim: it loads the expense types from the server into a
 * spinner, checks the title, date and amount, and posts them with the user's token and an optional
 * bill image as a multipart form. The bill path comes from either a camera capture or a gallery
 * pick, each behind a runtime permission request, and the path lands in the bill field through
 * onActivityResult. The camera's target URI lives in the companion and in the saved instance
 * state, so onActivityResult can still read it after the activity is recreated. Three views
 * (progress, form, error with retry) are switched by toggleView around the type request.
 */
package com.solvalor.productmanagement.activities

import android.Manifest
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.solvalor.productmanagement.Solvalor
import com.solvalor.productmanagement.R
import com.solvalor.productmanagement.models.ExpenseType
import com.solvalor.productmanagement.utils.FileUtils
import com.solvalor.productmanagement.utils.MultipartPost
import com.solvalor.productmanagement.widgets.BottomDialog
import com.solvalor.productmanagement.widgets.PopupMenu
import com.solvalor.productmanagement.widgets.RajEditText

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_expenses.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * Screen for filing one expense; it closes itself once the server accepts the claim.
 */
class ExpensesActivity : AppCompatActivity() {

    /**
     * Wraps the base context in the app's locale context, so strings and resources resolve in that
     * locale.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Solvalor.localeContext(base))
    }

    /**
     * Sets up the form and its listeners. It restores outputFileUri first, so a camera result that
     * arrives after the activity is recreated can still be resolved.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expenses)
        if (savedInstanceState != null) outputFileUri = savedInstanceState.getParcelable(OUTPUT_FILE_URI)

        // Turns off StrictMode thread checks for the main thread, so disk or network access there
        // is not flagged.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        // Starts the spinner's data load and shows the progress view until it answers; retry
        // repeats the same call.
        loadExpenseTypes()

        go_back.setOnClickListener { finish() }
        btn_retry.setOnClickListener { loadExpenseTypes() }

        // TYPE_NULL keeps the keyboard from editing these fields, so the date and bill can only be
        // set through their pickers.
        expense_date.setInputType(InputType.TYPE_NULL)
        bill.setInputType(InputType.TYPE_NULL)

        expense_date.setOnClickListener { showDatePicker() }
        // The focus listener catches the first tap, which only moves focus to the field; the click
        // listener catches later taps.
        expense_date.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) showDatePicker() }

        bill.setOnClickListener { showPicker(bill) }
        bill.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) showPicker(bill) }

        // The locals below shadow the synthetic view properties of the same names, which is why
        // the error lines reach the views through this.
        btn_submit.setOnClickListener {
            // Assumes the spinner holds an ExpenseType. If the type list has not loaded,
            // selectedItem is null and the cast throws.
            val expense_type: Int = (expense_type.selectedItem as ExpenseType).id
            val expense_title: String = expense_title.text.toString().trim()
            val expense_date: String = expense_date.text.toString().trim()
            val expense_amt: String = expense_amount.text.toString().trim()
            val expense_file: String = bill.text.toString()

            // Only the first failed check shows an error per tap. The checks run in order: title,
            // then date, then amount.
            if (expense_title == "") {
                this.expense_title.error = getString(R.string.expense_title_error)
                return@setOnClickListener
            } else if (expense_date == "") {
                this.expense_date.error = getString(R.string.expense_date_error)
                return@setOnClickListener
            } else if (expense_amt == "") {
                this.expense_amount.error = getString(R.string.expense_amount_error)
                return@setOnClickListener
            } else {
                try {
                    // Amounts under 10 are refused, so "9.5" fails and "10" passes. Text that does
                    // not parse as a number is only logged, and the submit goes on.
                    if (expense_amt.toDouble() < 10) {
                        this.expense_amount.error = getString(R.string.expense_amount_small_error)
                        return@setOnClickListener
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val url: String = Solvalor.BASE_URL + "ledger/post_expense_mobile/"
            val multipart = MultipartPost(url)

            val pref = getSharedPreferences(Solvalor.LOGIN_PREF, Context.MODE_PRIVATE)
            // An empty string is the default when no token is stored, so the !! below never meets
            // null from this default.
            val userToken = pref.getString(Solvalor.USER_TOKEN, "")
            multipart.addFormField("token", userToken!!)
            multipart.addFormField("title", expense_title)
            multipart.addFormField("date", expense_date)
            multipart.addFormField("amount", expense_amt)
            multipart.addFormField("expense_type", expense_type.toString())

            // An empty bill path means no image was chosen, and only the text fields are sent.
            try {
                if (expense_file != "")
                    multipart.addFilePart("image", File(expense_file))
            } catch (ffne: FileNotFoundException) {
                ffne.printStackTrace()
                // If the bill file can't be attached, the user may still send the fields already
                // added, or cancel and pick the bill again.
                showFilePrompt(multipart)
                return@setOnClickListener
            } catch (ioe: IOException) {
                ioe.printStackTrace()
                showFilePrompt(multipart)
                return@setOnClickListener
            } catch (e: Exception) {
                e.printStackTrace()
                showFilePrompt(multipart)
                return@setOnClickListener
            }

            submitTask(multipart)
        }
    }

    /**
     * Runs the blocking post.finish() on a background thread behind a dialog the user can't
     * cancel, then handles the reply on the UI thread.
     */
    fun submitTask(post: MultipartPost) {
        val dialog = ProgressDialog(this)
        dialog.setMessage(getString(R.string.submitting))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        doAsync {
            val response = post.finish()

            uiThread {
                dialog.dismiss()
                try {
                    // A null reply closes the dialog and shows nothing, and the form stays open.
                    if(response == null) return@uiThread

                    // The reply must be a JSON object with a boolean "status". It closes the
                    // screen on true and shows the server's "msg" on false. Any parse error or
                    // missing key falls to the connection-error toast.
                    val json = JSONObject(response)
                    if (json.getBoolean("status")) {
                        finish()
                        Toast.makeText(this@ExpensesActivity, getString(R.string.claim_submitted), Toast.LENGTH_LONG).show()
                    } else {
                        val msg = json.getString("msg")
                        Toast.makeText(this@ExpensesActivity, msg, Toast.LENGTH_LONG).show()
                    }

                } catch (e: Exception) {
                    Toast.makeText(this@ExpensesActivity, getString(R.string.check_connection), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Asks whether to submit without a bill. The positive button reuses the same multipart object,
     * so it is sent without the image part.
     */
    private fun showFilePrompt(multipart: MultipartPost) {
        val dialog = BottomDialog(this)
        dialog.setTitle(getString(R.string.bill_not_selected))
        dialog.setMessage(getString(R.string.bill_select_message))

        val yes_submit = getString(R.string.yes_submit)
        dialog.setPositiveButton(BottomDialog.Companion.BottomButton(yes_submit, object : BottomDialog.Companion.ClickListener {
            override fun onClick(dialog: BottomDialog.dialogUI) {
                dialog.dismiss()
                submitTask(multipart)
            }
        }))

        val no_select = getString(R.string.no_select)
        dialog.setNegativeButton(BottomDialog.Companion.BottomButton(no_select, object : BottomDialog.Companion.ClickListener {
            override fun onClick(dialog: BottomDialog.dialogUI) {
                dialog.dismiss()
            }
        }))

        dialog.show()
    }

    /**
     * Shows one of three states: MAIN_PROGRESS, MAIN_LAYOUT or ERROR. The message text and top
     * icon are always set first. An iconId of 0 shows no icon, and any other layout value leaves
     * visibility unchanged.
     */
    private fun toggleView(layout: Int, iconId: Int = 0, message: String = getString(R.string.please_wait)) {
        error_message.text = message
        error_message.setCompoundDrawablesRelativeWithIntrinsicBounds(0, iconId, 0, 0)
        if (layout == MAIN_PROGRESS) {
            main_layout.visibility = View.GONE
            bottom_bar.visibility = View.GONE
            btn_retry.visibility = View.GONE

            progress.visibility = View.VISIBLE
            error_message.visibility = View.VISIBLE
        } else if (layout == MAIN_LAYOUT) {
            progress.visibility = View.GONE
            error_message.visibility = View.GONE
            btn_retry.visibility = View.GONE

            bottom_bar.visibility = View.VISIBLE
            btn_submit.visibility = View.VISIBLE
            main_layout.visibility = View.VISIBLE
        } else if (layout == ERROR) {
            progress.visibility = View.GONE
            bottom_bar.visibility = View.GONE
            main_layout.visibility = View.GONE
            error_message.visibility = View.VISIBLE
            btn_retry.visibility = View.VISIBLE
        }
    }

    /**
     * Fetches the expense types through the app's shared Volley queue. The reply is a flat JSON
     * object that maps each type id to its name.
     */
    private fun loadExpenseTypes() {
        toggleView(MAIN_PROGRESS)

        val url: String = Solvalor.BASE_URL + "ledger/json_expense_types/"
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, null,
                Response.Listener<JSONObject> { response ->
                    toggleView(MAIN_LAYOUT)

                    val list = arrayListOf<ExpenseType>()

                    val keys = response.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = response.get(key)
                        Log.d(key, value.toString())

                        // Each key must be an integer string, or parseInt throws. For example
                        // {"3":"Fuel"} gives ExpenseType(3, "Fuel"). List order follows the JSON
                        // object's key iteration.
                        val obj = ExpenseType(Integer.parseInt(key), value.toString())
                        list.add(obj)
                    }

                    expense_type.adapter = ArrayAdapter(this, R.layout.simple_list_item, R.id.item, list)
                }, Response.ErrorListener { toggleView(ERROR, R.drawable.ic_warning, getString(R.string.check_connection)) })

        Solvalor.instance.addToRequestQueue(jsonObjectRequest)
    }

    /**
     * The picker opens on today, and the chosen date is written to the date field.
     */
    private fun showDatePicker() {
        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog
        val picker = DatePickerDialog(this, DatePickerDialog.OnDateSetListener
        { _, year, monthOfYear, dayOfMonth ->
            val sMonth: String
            val sDay: String

            // DatePicker months start at 0, so 1 is added and single digits are zero-padded. For
            // example monthOfYear 2 and day 5 give "%d-03-05".
            val month = monthOfYear + 1
            if (month < 10)
                sMonth = "0" + month
            else
                sMonth = month.toString()

            if (dayOfMonth < 10)
                sDay = "0" + dayOfMonth
            else
                sDay = dayOfMonth.toString()

            // Locale.ENGLISH keeps the digits ASCII, whatever the app's locale.
            expense_date.setText(String.format(Locale.ENGLISH, "%d-%s-%s", year, sMonth, sDay))
        }, year, month, day)

        // Only dates within the last 45 days can be picked
        picker.datePicker.maxDate = (c.timeInMillis)
        // The 45 days are counted back from now, after maxDate has been read, so c must change
        // only after that line.
        c.add(Calendar.DAY_OF_MONTH, -45)
        picker.datePicker.minDate = (c.timeInMillis)

        picker.show()
    }

    /**
     * Builds the bill menu: "remove" appears only when a path is already set, then camera and
     * gallery follow. Each option asks for permissions first and carries on after the grant
     * through onRequestPermissionsResult.
     */
    private fun showPicker(input: RajEditText) {
        val menu = PopupMenu(this)

        if (input.text.toString() != "") {
            val option_remove = PopupMenu.Option(R.drawable.ic_delete, getString(R.string.remove))
            option_remove.setSelectListener(object : PopupMenu.Option.SelectListener {
                override fun onSelect() {
                    input.setText(null)
                }
            })
            menu.addMenu(option_remove)
        }

        val option_camera = PopupMenu.Option(R.drawable.ic_camera, getString(R.string.camera))
        option_camera.setSelectListener(object : PopupMenu.Option.SelectListener {
            override fun onSelect() {

                // This reads as (M or later and camera not granted) or storage not granted. The
                // storage check applies on every version, and both permissions are always
                // requested together.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this@ExpensesActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this@ExpensesActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@ExpensesActivity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), START_CAMERA_CODE)
                    return
                }

                startCamera()
            }
        })
        menu.addMenu(option_camera)

        val option_gallery = PopupMenu.Option(R.drawable.ic_gallery, getString(R.string.gallery))
        option_gallery.setSelectListener(object : PopupMenu.Option.SelectListener {
            override fun onSelect() {

                // The gallery checks only storage, yet it requests both permissions, so storage's
                // grant result comes back at index 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this@ExpensesActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this@ExpensesActivity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), OPEN_GALLERY_CODE)
                        return
                    }
                }

                openGallery()
            }
        })
        menu.addMenu(option_gallery)

        menu.showAt(input)
    }

    /**
     * Sets outputFileUri before launching, because the camera returns no path and onActivityResult
     * reads the file from this URI.
     */
    private fun startCamera() {
        // Capture a photo of the bill
        val takePictureIntent: Intent
        // From N on, the capture goes to a new MediaStore row, a content URI that the camera app
        // gets read and write grants on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val values = ContentValues(1)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

            outputFileUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Below N, a file URI at a fixed path is used, so each capture overwrites the file
            // from the one before.
            outputFileUri = Uri.fromFile(File(Environment.getExternalStorageDirectory(), "profile_pic.jpg"))
        }

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
        startActivityForResult(takePictureIntent, PICK_FROM_CAMERA)
    }

    /**
     * Resumes the action that asked for permission. A denial leaves the menu closed and does
     * nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == START_CAMERA_CODE) {
            // Only the camera result (index 0) is checked here, since storage was already judged
            // when the request was made.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startCamera()
        } else if (requestCode == OPEN_GALLERY_CODE) {
            // The gallery needs only storage, the second of the two permissions asked for.
            if (grantResults.size > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                openGallery()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(OUTPUT_FILE_URI, outputFileUri)
    }

    /**
     * Both results become a file path in the bill field through FileUtils. A cancelled result
     * leaves the field as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_FROM_CAMERA) {
            if (resultCode == RESULT_OK) {
                try {
                    bill.setText(FileUtils.getPathFromUri(this, outputFileUri))
                } catch (ioe: IOException) {
                    ioe.printStackTrace()
                }

            }
        } else if (requestCode == PICK_IMAGE) {
            if (resultCode == RESULT_OK)
                try {
                    // For gallery picks the image URI comes back in the result intent, unlike the
                    // camera case.
                    bill.setText(FileUtils.getPathFromUri(this, data!!.data))
                } catch (ioe: IOException) {
                    ioe.printStackTrace()
                }

        }
    }

    /**
     * ACTION_GET_CONTENT inside a chooser lets the user pick any app that returns an image.
     */
    private fun openGallery() {
        // Pick a bill image from the gallery
        val intent = Intent().apply {
            type = "image/*"
            action = Intent.ACTION_GET_CONTENT
        }
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE)
    }

    companion object {
        /**
         * ERROR is 3, not 2. Only these three values change visibility in toggleView.
         */
        val MAIN_PROGRESS = 0
        val MAIN_LAYOUT = 1
        val ERROR = 3

        /**
         * Permission request codes; onRequestPermissionsResult uses them to tell which action to
         * resume.
         */
        private val START_CAMERA_CODE = 1020
        private val OPEN_GALLERY_CODE = 1021

        /**
         * Activity result codes, kept apart from the permission codes above.
         */
        private val PICK_FROM_CAMERA = 1023
        private val PICK_IMAGE = 1024

        /**
         * Kept in the companion so it outlives recreation of this activity while the camera app is
         * in front, and saved with the instance state in case the process is killed meanwhile.
         */
        private var outputFileUri: Uri? = null
        /**
         * Bundle key under which outputFileUri is saved and restored.
         */
        private val OUTPUT_FILE_URI = "outputFileUri"
    }
}
