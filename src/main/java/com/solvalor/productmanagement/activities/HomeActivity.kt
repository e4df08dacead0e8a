/*
 * Runs the home screen, which signs a user in, records a day-in or day-out attendance at the
 * device's current place, and opens expense screens and an about sheet from menus. Most behaviour
 * depends on the SESSION flag in the LOGIN_PREF preferences: a successful login sets it along with
 * the token and name, logout clears it, and most buttons fall back to the login sheet while it is
 * false. Attendance runs as a chain: a button checks location permission, locateMe opens a sheet
 * and asks for the current place, its submit button calls dayInOut, and the server reply sets
 * DAY_IN and DAY_IN_TIME before updateTime redraws the greeting and buttons. The bottomSheetDialog
 * and dView fields are shared by these steps, so locateMe or showLogin must run before any method
 * that touches their views.
 */
package com.solvalor.productmanagement.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.google.android.gms.location.places.Places
import com.google.android.gms.location.places.PlaceLikelihood
import com.google.android.gms.location.places.PlaceLikelihoodBufferResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.solvalor.productmanagement.Solvalor
import com.solvalor.productmanagement.R
import com.solvalor.productmanagement.widgets.PopupMenu
import com.solvalor.productmanagement.widgets.RajButton
import com.solvalor.productmanagement.widgets.RajEditText
import com.solvalor.productmanagement.widgets.RajTextView

import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_home.*

import org.json.JSONObject

/**
 * Also acts as the click listener for the toolbar buttons registered in onCreate; every other view
 * gets its own anonymous listener.
 */
class HomeActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Runs before onCreate, so every getString and layout inflation in this activity resolves
     * against the context that Solvalor.localeContext returns rather than the raw base.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Solvalor.localeContext(base))
    }

    /**
     * Preferences file holding the session flag, user token and name, shift times and the
     * attendance state. It is assigned first thing in onCreate and must not be read before then.
     */
    lateinit var pref:SharedPreferences
    /**
     * Root of the location sheet inflated by locateMe. toggleView and dayInOut read through it, so
     * calling either before the first locateMe throws because the lateinit property is unset.
     */
    lateinit var dView:View
    /**
     * Shared by showLogin and locateMe, and each of them replaces it. The dismiss calls in
     * submitLogin and dayInOut therefore close whichever of the two sheets was opened last.
     */
    lateinit var bottomSheetDialog:BottomSheetDialog
    /**
     * Views of the login sheet, bound each time showLogin inflates it. They stay null until then,
     * and toggleLoginView dereferences them with !!, so it is only usable after showLogin.
     */
    private var tTitle:RajTextView? = null
    private var tNote:RajTextView? = null
    private var cUsername:TextInputLayout?=null
    private var cPassword:TextInputLayout?=null
    private var eUsername:RajEditText?=null
    private var ePassword:RajEditText?=null
    private var bCancel:RajButton?=null
    private var bLogin:RajButton?=null
    private var llProgress:LinearLayout?=null

    /**
     * Request codes passed to requestPermissions, so that onRequestPermissionsResult can tell a
     * day-in request (2051) from a day-out request (2052) and resume the right flow.
     */
    companion object {
        val LOCATION_REQUEST_CODE_IN = 2051
        val LOCATION_REQUEST_CODE_OUT = 2052
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        pref=getSharedPreferences(Solvalor.LOGIN_PREF,Context.MODE_PRIVATE)
        // A missing SESSION value counts as logged out, so a fresh install opens the login sheet
        // straight away.
        if (!pref.getBoolean(Solvalor.SESSION,false)) {
            showLogin()
        }

        // The day-in button proceeds only when the user is logged in; otherwise it reopens the
        // login sheet.
        day_in.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                if(pref.getBoolean(Solvalor.SESSION,false)){
                    // The condition groups as (SDK at least M and fine location not granted) or
                    // (coarse location not granted). The coarse check therefore applies on every
                    // API level, while the fine check applies only on M and later.
                    if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(this@HomeActivity,android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(this@HomeActivity,android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED)) {
                        // The answer arrives asynchronously in onRequestPermissionsResult.
                        // locateMe is not called here, so the sheet appears only after the user
                        // grants the permission.
                        ActivityCompat.requestPermissions(this@HomeActivity, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_REQUEST_CODE_IN)
                    } else {
                        locateMe(false)
                    }
                }else{
                    showLogin()
                }
            }
        })

        // Mirrors the day-in handler, differing only in the request code and in passing true to
        // locateMe, so the later submit posts to the day-out endpoint.
        day_out.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                if(pref.getBoolean(Solvalor.SESSION,false)){
                    if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(this@HomeActivity,android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(this@HomeActivity,android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(this@HomeActivity, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_REQUEST_CODE_OUT)
                    } else {
                        locateMe(true)
                    }
                }else{
                    showLogin()
                }
            }
        })

        val toolbar_image=findViewById<ImageView>(R.id.toolbar_image)
        val btn_more=findViewById<ImageButton>(R.id.btn_more)
        val more_options=findViewById<Button>(R.id.more_options)
        // The logo loads from the app's assets through Glide's asset URI form.
        Glide.with(this).load("file:///android_asset/logo.png").into(toolbar_image)
        // Both buttons route to this activity's onClick, which switches on the view id.
        btn_more.setOnClickListener(this)
        more_options.setOnClickListener(this)
    }

    /**
     * Builds a two-entry vertical menu. Each entry only stores its language code under LANG_CODE
     * in LANG_PREF and does nothing else to the current screen.
     */
    private fun showLangPopup(view:View){
        val popup= PopupMenu(this)
        val english=PopupMenu.Option(R.drawable.ic_english,getString(R.string.english))
        english.setSelectListener(object :PopupMenu.Option.SelectListener{
            override fun onSelect() {
                getSharedPreferences(Solvalor.LANG_PREF,Context.MODE_PRIVATE).edit().putString(Solvalor.LANG_CODE,"en").apply()
            }
        })
        val hindi=PopupMenu.Option(R.drawable.ic_hindi,getString(R.string.hindi))
        hindi.setSelectListener(object :PopupMenu.Option.SelectListener{
            override fun onSelect() {
                getSharedPreferences(Solvalor.LANG_PREF,Context.MODE_PRIVATE).edit().putString(Solvalor.LANG_CODE,"hi").apply()
            }
        })
        popup.setOrientation(PopupMenu.Orientation.VERTICAL)
        popup.addMenu(english)
        popup.addMenu(hindi)
        popup.showAt(view)
    }

    /**
     * The first entry depends on the session: a logged-in user sees logout and a logged-out user
     * sees login. The about entry is appended in both cases.
     */
    private fun showPopup(view:View){
        val popup= PopupMenu(this)

        if (pref.getBoolean(Solvalor.SESSION,false)) {
            val logout=PopupMenu.Option(R.drawable.ic_exit, getString(R.string.logout))
            logout.setSelectListener(object :PopupMenu.Option.SelectListener{
                override fun onSelect() {
                    // Logout only clears SESSION locally; the token and DAY_IN stay stored.
                    // updateTime then shows the login prompt, because it checks SESSION after the
                    // attendance state.
                    pref.edit().putBoolean(Solvalor.SESSION,false).apply()
                    updateTime()
                    Toast.makeText(this@HomeActivity,getString(R.string.logged_out_desc),Toast.LENGTH_LONG).show()
                }
            })
            popup.addMenu(logout)
        }else{
            val login=PopupMenu.Option(R.drawable.ic_login,getString(R.string.login))
            login.setSelectListener(object :PopupMenu.Option.SelectListener{
                override fun onSelect() {
                    showLogin()
                }
            })
            popup.addMenu(login)
        }
        val about=PopupMenu.Option(R.drawable.ic_info,getString(R.string.about))
        about.setSelectListener(object:PopupMenu.Option.SelectListener{
            override fun onSelect() {
                showAbout()
            }
        })
        popup.addMenu(about)
        popup.showAt(view)
    }

    /**
     * Uses a local BottomSheetDialog that shadows the field, so dismissing it here never affects
     * the login or location sheet.
     */
    private fun productManagement() {
        val bottomSheetDialog = BottomSheetDialog(this)
        val sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_menu, null, false)
        // Each entry dismisses the sheet before acting. The two expense entries need a session and
        // open their activities; the other two only show a toast.
        sheetView.findViewById<LinearLayout>(R.id.claim_expenses).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                bottomSheetDialog.dismiss()
                if(pref.getBoolean(Solvalor.SESSION,false)){
                    startActivity(Intent(this@HomeActivity,ExpensesActivity::class.java))
                } else {
                    showLogin()
                }
            }

        })

        sheetView.findViewById<LinearLayout>(R.id.my_expenses).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                bottomSheetDialog.dismiss()
                if(pref.getBoolean(Solvalor.SESSION,false)){
                    startActivity(Intent(this@HomeActivity,MyExpensesActivity::class.java))
                } else {
                    showLogin()
                }
            }

        })

        sheetView.findViewById<LinearLayout>(R.id.product_management).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                bottomSheetDialog.dismiss()
                Toast.makeText(this@HomeActivity,getString(R.string.coming_soon),Toast.LENGTH_LONG).show()
            }

        })

        sheetView.findViewById<LinearLayout>(R.id.request_leave).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                bottomSheetDialog.dismiss()
                Toast.makeText(this@HomeActivity,getString(R.string.coming_soon),Toast.LENGTH_LONG).show()
            }

        })
        bottomSheetDialog.setContentView(sheetView)
        bottomSheetDialog.show()
    }

    /**
     * Inflates a fresh login sheet on every call and rebinds all login view fields to it, so
     * toggleLoginView and the listeners always act on the most recent sheet.
     */
    fun showLogin(){
        try {

            bottomSheetDialog = BottomSheetDialog(this)
            val sheetView = LayoutInflater.from(this).inflate(R.layout.login_sheet, null, false)
            tTitle=sheetView.findViewById(R.id.title)
            tNote=sheetView.findViewById(R.id.note)
            cUsername=sheetView.findViewById(R.id.username_container)
            cPassword=sheetView.findViewById(R.id.password_container)
            eUsername=sheetView.findViewById(R.id.username)
            ePassword=sheetView.findViewById(R.id.password)
            bCancel=sheetView.findViewById(R.id.cancel)
            bLogin=sheetView.findViewById(R.id.login)
            llProgress=sheetView.findViewById(R.id.progress)
            // Masks the typed password whatever input type the layout declares.
            ePassword!!.transformationMethod=PasswordTransformationMethod()
            bLogin!!.setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View?) {
                    val username=eUsername!!.text.toString()
                    val password=ePassword!!.text.toString()
                    // The username is checked first, so with both fields empty only the username
                    // error shows. Whitespace-only input passes, because only the empty string is
                    // rejected.
                    if (username==""){
                        eUsername!!.error=getString(R.string.enter_username)
                        return
                    }
                    if(password==""){
                        ePassword!!.error=getString(R.string.enter_password)
                        return
                    }
                    // The request body carries just the two keys username and password;
                    // submitLogin adds nothing further.
                    val json=JSONObject()
                    json.put("username",username)
                    json.put("password",password)
                    submitLogin(json)
                }
            })

            bCancel!!.setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View?) {
                    bottomSheetDialog.dismiss()
                }
            })
            // Resets the sheet to its form state, so the progress row from an earlier attempt is
            // hidden.
            toggleLoginView(false)
            bottomSheetDialog.setContentView(sheetView)
            bottomSheetDialog.show()

        }catch (e:Exception){
            // Any failure while building the sheet is printed and swallowed, which leaves no sheet
            // on screen.
            e.printStackTrace()
        }
    }

    /**
     * Hides the form behind the progress row, posts the credentials, and restores the form when
     * either listener runs.
     */
    private fun submitLogin(params:JSONObject){
        toggleLoginView(true)
        val request=JsonObjectRequest(Request.Method.POST, Solvalor.BASE_URL+"m/mobile_login/",params,Response.Listener<JSONObject> { response ->
            toggleLoginView(false)
            // On a true status, the session, token, name and shift times are stored in one apply,
            // the alarm is enabled, the greeting is redrawn and the login sheet closes. On a false
            // status the sheet stays open with the form visible.
            if(response.getBoolean("status")){
                pref.edit().putBoolean(Solvalor.SESSION,true)
                        .putString(Solvalor.USER_TOKEN,response.getString("token"))
                        .putString(Solvalor.USER_NAME,response.getString("name"))
                        .putString(Solvalor.SHIFT_START,response.getString("shift_start"))
                        .putString(Solvalor.SHIFT_END,response.getString("shift_end")).apply()
                Solvalor.enableAlarm(this@HomeActivity)
                updateTime()
                bottomSheetDialog.dismiss()
            }
            // The server's msg is shown for both outcomes, so its wording alone must tell the user
            // whether login succeeded.
            Toast.makeText(this@HomeActivity, response.getString("msg"), Toast.LENGTH_LONG).show()
        }, Response.ErrorListener {
            // Network or HTTP errors arrive here instead and show a generic connection message
            // rather than any server text.
            toggleLoginView(false)
            Toast.makeText(this@HomeActivity,getString(R.string.check_connection),Toast.LENGTH_LONG).show()
        })
        Solvalor.instance.addToRequestQueue(request)
    }

    /**
     * Redraws the greeting and attendance buttons each time the screen returns, so changes made on
     * other screens or while paused show up.
     */
    override fun onResume() {
        super.onResume()
        updateTime()
    }

    override fun onClick(view: View){
        when(view.id){
            R.id.btn_more->{
                showPopup(view)
            }
            R.id.more_options->{
                productManagement()
            }
            // btn_more, more_options and btn_lang share this listener; any id not listed is
            // ignored.
            R.id.btn_lang->{
                showLangPopup(view)
            }
        }

    }

    /**
     * Only the first result is checked, which is fine location because it comes first in the
     * requested array. A denial, or an empty array from a cancelled dialog, leaves the screen as
     * it was.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == LOCATION_REQUEST_CODE_IN) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locateMe(false)
            }
        } else if (requestCode == LOCATION_REQUEST_CODE_OUT) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locateMe(true)
            }
        }
    }

    /**
     * Picks the greeting from the hour and fills last_login from the attendance state; the session
     * state then overrides both.
     */
    private fun updateTime() {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        var greeting=getString(R.string.evening)

        // Hours 0 to 11 give morning, 12 to 15 give afternoon, and 16 to 23 fall through to the
        // evening default. At 14:30 the hour is 14, which lands in the afternoon range.
        if(hour in 0..11) {
            greeting=getString(R.string.morning)
        }
        else if(hour in 12..15) {
            greeting=getString(R.string.afternoon)
        }

        // When a day-in is recorded, the stored DAY_IN_TIME is shown and only the day-out button
        // is offered. Otherwise the current time is shown and only day-in is offered.
        if(pref.getBoolean(Solvalor.DAY_IN,false)){
            // The two-argument fromHtml exists from API 24 onward; older devices use the
            // single-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                last_login.text=Html.fromHtml(getString(R.string.day_in)+": <big>"+Solvalor.formatTime(this,pref.getLong(Solvalor.DAY_IN_TIME,0))+"</big> "+Solvalor.longToDateOnly(this,pref.getLong(Solvalor.DAY_IN_TIME,0)),Html.FROM_HTML_MODE_LEGACY)
            }else{
                last_login.text= Html.fromHtml(getString(R.string.day_in)+": <big>"+Solvalor.formatTime(this,pref.getLong(Solvalor.DAY_IN_TIME,0))+"</big> "+Solvalor.longToDateOnly(this,pref.getLong(Solvalor.DAY_IN_TIME,0)))
            }
            day_out.visibility=View.VISIBLE
            day_in.visibility=View.GONE
        }else{
            day_in.visibility=View.VISIBLE
            day_out.visibility=View.GONE
            val cal=Calendar.getInstance()
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                last_login.text=Html.fromHtml("<big>"+Solvalor.formatTime(this,cal.timeInMillis)+"</big> "+Solvalor.longToDateOnly(this,cal.timeInMillis,true),Html.FROM_HTML_MODE_LEGACY)
            }else{
                last_login.text=Html.fromHtml("<big>"+Solvalor.formatTime(this,cal.timeInMillis)+"</big> "+Solvalor.longToDateOnly(this,cal.timeInMillis,true))
            }
        }

        var user=getString(R.string.user)

        // A missing stored name falls back to the generic user string. When logged out, the line
        // set above is replaced by the login prompt, and day-in is forced visible even if DAY_IN
        // is still true.
        if(pref.getBoolean(Solvalor.SESSION,false)){
            user=pref.getString(Solvalor.USER_NAME,getString(R.string.user))!!
        }else{
            last_login.text=getString(R.string.login_prompt)
            day_in.visibility=View.VISIBLE
            day_out.visibility=View.GONE
        }

        // The greeting string is formatted with two arguments: the time-of-day word first and the
        // user name second.
        findViewById<RajTextView>(R.id.greeting).text= String.format(Locale.ENGLISH,getString(R.string.greeting),greeting,user)
    }

    /**
     * Posts the attendance payload built in locateMe to one of two endpoints, chosen by isDayOut,
     * and mirrors the outcome into DAY_IN and DAY_IN_TIME.
     */
    internal fun dayInOut(isDayOut:Boolean,params:JSONObject){
        val url = if(isDayOut) {
            "${Solvalor.BASE_URL}m/logout_attendance/"
        } else {
            "${Solvalor.BASE_URL}m/login_attendance/"
        }

        // Switches the location sheet to its progress state, which relies on dView from the
        // current locateMe call.
        toggleView(true,getString(R.string.submitting),"")
        val request=JsonObjectRequest(Request.Method.POST,url,params,Response.Listener<JSONObject> { response ->
            if(response.getBoolean("status")){
                if(isDayOut){
                    // Day-out clears the flag and resets the time to 0. Day-in stores the device
                    // clock at the moment the reply arrives, not when the location was captured.
                    pref.edit().putBoolean(Solvalor.DAY_IN,false).putLong(Solvalor.DAY_IN_TIME,0).apply()
                }else{
                    pref.edit().putBoolean(Solvalor.DAY_IN,true).putLong(Solvalor.DAY_IN_TIME,System.currentTimeMillis()).apply()
                }
                // Only a true status closes the sheet. A false status restores its details and
                // buttons so the user can retry or relocate.
                bottomSheetDialog.dismiss()
            }else{
                toggleView(false,getString(R.string.attendance),getString(R.string.atttendance_desc))
            }
            // Runs for both outcomes, so the buttons and last_login match the preferences just
            // written.
            updateTime()
            Toast.makeText(this@HomeActivity, response.getString("msg"), Toast.LENGTH_LONG).show()
        }, Response.ErrorListener {
            // Failures of the request itself keep the sheet open with its details restored.
            toggleView(false,getString(R.string.attendance),getString(R.string.atttendance_desc))
            Toast.makeText(this@HomeActivity,getString(R.string.check_connection),Toast.LENGTH_LONG).show()
        })
        Solvalor.instance.addToRequestQueue(request)
    }

    /**
     * With hide true, the location details and action buttons give way to the progress bar; with
     * false, the reverse. Title and subtitle are set either way, and every call goes through
     * dView, so it requires a prior locateMe.
     */
    internal fun toggleView(hide:Boolean=false, title:String, subtitle:String){
        if(hide){
            dView.findViewById<RajTextView>(R.id.lat_lng).visibility=View.GONE
            dView.findViewById<RajTextView>(R.id.distance).visibility=View.GONE
            dView.findViewById<RajTextView>(R.id.address).visibility=View.GONE
            dView.findViewById<RajButton>(R.id.submit).visibility=View.GONE
            dView.findViewById<RajButton>(R.id.relocate).visibility=View.GONE
            dView.findViewById<ProgressBar>(R.id.progress).visibility=View.VISIBLE
        }else{
            dView.findViewById<RajTextView>(R.id.lat_lng).visibility=View.VISIBLE
            dView.findViewById<RajTextView>(R.id.distance).visibility=View.VISIBLE
            dView.findViewById<RajTextView>(R.id.address).visibility=View.VISIBLE
            dView.findViewById<RajButton>(R.id.submit).visibility=View.VISIBLE
            dView.findViewById<RajButton>(R.id.relocate).visibility=View.VISIBLE
            dView.findViewById<ProgressBar>(R.id.progress).visibility=View.GONE
        }
        dView.findViewById<RajTextView>(R.id.title).text=title
        dView.findViewById<RajTextView>(R.id.subtitle).text=subtitle
    }

    /**
     * Swaps the login form for the progress row and back. All the views are non-null only after
     * showLogin has bound them.
     */
    private fun toggleLoginView(progress:Boolean){
        if(progress){
            llProgress!!.visibility=View.VISIBLE
            tTitle!!.visibility=View.GONE
            tNote!!.visibility=View.GONE
            cUsername!!.visibility=View.GONE
            cPassword!!.visibility=View.GONE
            bCancel!!.visibility=View.GONE
            bLogin!!.visibility=View.GONE
        }else{
            llProgress!!.visibility=View.GONE
            tTitle!!.visibility=View.VISIBLE
            tNote!!.visibility=View.VISIBLE
            cUsername!!.visibility=View.VISIBLE
            cPassword!!.visibility=View.VISIBLE
            bCancel!!.visibility=View.VISIBLE
            bLogin!!.visibility=View.VISIBLE
        }
    }

    /**
     * Builds its own local sheet with the logo, app version and profile buttons; the sheet
     * variable shadows the field.
     */
    private fun showAbout(){
        val bottomSheetDialog = BottomSheetDialog(this)
        val sheetView = LayoutInflater.from(this).inflate(R.layout.about_sheet, null, false)
        Glide.with(this).load("file:///android_asset/logo.png").into(sheetView.findViewById<ImageView>(R.id.image))
        sheetView.findViewById<ImageButton>(R.id.linkedin).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // Starting an app-specific URI that no installed app can handle throws, and the
                // catch falls back to a web address.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("linkedin://sampledev")))
                }catch (e:Exception){
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/profile/view?id=sampledev")))
                }
            }

        })
        try {
            // versionName comes from this app's own package info; if the lookup fails, the version
            // text shows n/a.
            val info = packageManager.getPackageInfo(packageName, 0)
            val version = info.versionName
            sheetView.findViewById<RajTextView>(R.id.version).text= String.format(Locale.ENGLISH,getString(R.string.version_1_0),version)
        } catch (e: PackageManager.NameNotFoundException) {
            sheetView.findViewById<RajTextView>(R.id.version).text= String.format(Locale.ENGLISH,getString(R.string.version_1_0),"n/a")
            e.printStackTrace()
        }

        sheetView.findViewById<ImageButton>(R.id.facebook).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                try {
                    // getApplicationInfo throws when the package is not installed, which the catch
                    // turns into the web address. An installed but disabled app also gets the web
                    // address.
                    val applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0)
                    if (applicationInfo.enabled) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/sample.dev")))
                    }else{
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sample.dev")))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sample.dev")))
                }
            }

        })

        sheetView.findViewById<ImageButton>(R.id.twitter).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=Sample_Dev")))
                }catch (e:Exception) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/Sample_Dev")))
                }}

        })

        sheetView.findViewById<ImageButton>(R.id.google_plus).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/u/0/+SampleDev")))
            }

        })
        sheetView.findViewById<RajButton>(R.id.cancel).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                bottomSheetDialog.dismiss()
            }

        })
        bottomSheetDialog.setContentView(sheetView)
        bottomSheetDialog.show()
    }

    /**
     * Opens a non-cancellable location sheet in its progress state and asks the place detection
     * client for the current place. On completion it fills the sheet and wires the submit and
     * relocate buttons.
     */
    @SuppressLint("MissingPermission", "RestrictedApi")
    fun locateMe(is_logout: Boolean) {
        // Replaces the shared sheet and view on every call, so relocating discards the previous
        // sheet's state.
        bottomSheetDialog = BottomSheetDialog(this)
        dView = layoutInflater.inflate(R.layout.location_sheet,null,false)
        toggleView(true,getString(R.string.locationg),getString(R.string.be_patient))
        dView.findViewById<RajButton>(R.id.cancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                bottomSheetDialog.dismiss()
            }
        })
        // Back presses and outside taps are blocked, which leaves cancel, submit and relocate as
        // the only ways out of the sheet.
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.setCanceledOnTouchOutside(false)
        bottomSheetDialog.setContentView(dView)
        bottomSheetDialog.show()
        // Passing null applies no place filter. The permission lint is suppressed because both
        // callers check location permission before calling.
        val placeResponse = Places.getPlaceDetectionClient(this).getCurrentPlace(null)
        placeResponse.addOnCompleteListener(object : OnCompleteListener<PlaceLikelihoodBufferResponse> {
            override fun onComplete(task: Task<PlaceLikelihoodBufferResponse>) {
                try {
                    // task.result throws when the task failed. Control then skips to the catch,
                    // which shows the locate error toast while the sheet stays in its progress
                    // state.
                    val likelyPlaces = task.result
                    // With an empty result these defaults remain, so the sheet shows 0.0, 0.0 and
                    // an empty name and address.
                    var lat = 0.0
                    var lng = 0.0
                    var address = ""
                    var name = ""
                    // the last reported place wins
                    for (placeLikelihood: PlaceLikelihood in likelyPlaces) {
                        lat = placeLikelihood.place.latLng.latitude
                        lng = placeLikelihood.place.latLng.longitude
                        name = placeLikelihood.place.name.toString()
                        address = placeLikelihood.place.address.toString()
                    }
                    toggleView(false,getString(R.string.attendance),getString(R.string.atttendance_desc))
                    dView.findViewById<RajTextView>(R.id.lat_lng).text = String.format(Locale.ENGLISH,"%f, %f",lat,lng)
                    // distance from the office location
                    val distance = Solvalor.getDistance(12.9249045,77.5860112,lat,lng)
                    // The distance computed just above takes two fixed coordinates before the
                    // device's own and is formatted through the from_office string.
                    dView.findViewById<RajTextView>(R.id.distance).text=String.format(Locale.ENGLISH,getString(R.string.from_office),distance)
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        dView.findViewById<RajTextView>(R.id.address).text=Html.fromHtml("<b>" + name + "</b><br />" + address,Html.FROM_HTML_MODE_LEGACY)
                    }else{
                        dView.findViewById<RajTextView>(R.id.address).text=Html.fromHtml("<b>" + name + "</b><br />" + address)
                    }
                    // Copies are taken now, so the submit payload carries the location shown on
                    // screen.
                    val lat_l=lat
                    val lng_l=lng
                    val address_l=address

                    dView.findViewById<RajButton>(R.id.submit).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(view: View?) {
                            val json=JSONObject()
                            // A missing token is sent as an empty string, and the server reply
                            // decides the outcome.
                            json.put("token",pref.getString(Solvalor.USER_TOKEN,""))
                            json.put("lat",lat_l)
                            json.put("lon",lng_l)
                            json.put("address",address_l)
                            dayInOut(is_logout,json)
                        }
                    })
                    dView.findViewById<RajButton>(R.id.relocate).setOnClickListener(object :View.OnClickListener{
                        override fun onClick(view: View?) {
                            // Closes the current sheet before locateMe builds a new one and starts
                            // a fresh place request.
                            bottomSheetDialog.dismiss()
                            try {
                                locateMe(is_logout)
                            }catch (e:Exception) {
                                e.printStackTrace()
                            }
                        }

                    })
                    // Releases the place buffer once every value needed later has been copied out
                    // of it.
                    likelyPlaces.release()
                }catch (e:Exception) {
                    Log.e("PlaceError",""+ e.message)
                    Toast.makeText(this@HomeActivity,"Unable to locate you!",Toast.LENGTH_LONG).show()
                }
            }
        })
    }
}
