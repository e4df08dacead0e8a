/*
 * Fetches the expense claims for the token kept in the login preferences and lists them. While
 * loading, it shows a loading state, and it shows an empty or connection-error state when there is
 * nothing to list. onCreate wires the back and retry buttons and starts loadExpenses. loadExpenses
 * switches to the progress state and posts the token through Volley. Its callbacks then either
 * fill the ListView through MyExpenseAdapter or switch to the error state. toggleView is where the
 * progress bar, status text and retry button change visibility.
 */
package com.solvalor.productmanagement.activities

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.solvalor.productmanagement.Solvalor
import com.solvalor.productmanagement.R
import com.solvalor.productmanagement.adapters.MyExpenseAdapter
import com.solvalor.productmanagement.models.MyExpense
import com.solvalor.productmanagement.widgets.RajButton
import com.solvalor.productmanagement.widgets.RajTextView
import org.json.JSONObject

class MyExpensesActivity : AppCompatActivity() {

    /**
     * Passes super the context returned by Solvalor.localeContext for base, so this activity's
     * getString calls resolve through that context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Solvalor.localeContext(base))
    }

    /**
     * Values for toggleView's which argument; any other value updates only the text and icon and
     * leaves every visibility unchanged.
     */
    companion object {
        val PROGRESS = 0
        val MAIN = 1
        val ERROR = 2
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_expenses)
        findViewById<ImageButton>(R.id.go_back).setOnClickListener { finish() }
        findViewById<RajButton>(R.id.btn_retry).setOnClickListener { loadExpenses() }
        loadExpenses()
    }

    private fun loadExpenses() {
        toggleView(PROGRESS)

        val params = JSONObject()
        // The token is read on every call, so a retry sends whatever is stored at that moment.
        params.put("token", getSharedPreferences(Solvalor.LOGIN_PREF, Context.MODE_PRIVATE).getString(Solvalor.USER_TOKEN, ""))

        // Volley calls back with either the parsed JSON body or an error, and both paths move the
        // screen out of the progress state.
        val request = JsonObjectRequest(Request.Method.POST, Solvalor.BASE_URL + "ledger/myclaims_mobile/",
                params, Response.Listener<JSONObject> { response ->
            val myexpenses = ArrayList<MyExpense>()
            var eId: Int
            var eStatus: Int
            var eAmount: Double
            var eDate: Long
            var eType: String
            var eTitle: String
            val expenses = response.getJSONArray("expenses")
            // An empty list is shown as an error state with the empty icon, so the retry button
            // appears there too.
            if (expenses.length() <= 0)
                toggleView(ERROR, R.drawable.ic_empty, getString(R.string.no_expenses))
            else {
                toggleView(MAIN)
                // Covers indices 0 to length minus one, e.g. 0, 1, 2 for three expenses; a missing
                // or mistyped field makes the org.json getter throw JSONException.
                for (i in 0..expenses.length() - 1) {
                    eId = expenses.getJSONObject(i).getInt("id")
                    eStatus = expenses.getJSONObject(i).getInt("status")
                    eAmount = expenses.getJSONObject(i).getDouble("amount")
                    eDate = expenses.getJSONObject(i).getLong("date")
                    eType = expenses.getJSONObject(i).getString("expense_type")
                    eTitle = expenses.getJSONObject(i).getString("title")
                    myexpenses.add(MyExpense(eId, eStatus, eAmount, eDate, eType, eTitle))
                }
                // A fresh adapter is set on each successful load, so a retry replaces the list
                // rather than appending to it.
                findViewById<ListView>(R.id.expense_list).adapter = MyExpenseAdapter(myexpenses, this)
            }
        }, Response.ErrorListener { error ->
            toggleView(ERROR, R.drawable.ic_warning, getString(R.string.check_connection))
            error.printStackTrace()
        })

        Solvalor.instance.addToRequestQueue(request)

    }

    /**
     * Text and top icon are set before visibility; the defaults, icon 0 and the loading message,
     * clear any earlier icon for the PROGRESS call.
     */
    private fun toggleView(which: Int, ic: Int = 0, message: String = getString(R.string.loading_my_expenses)) {
        findViewById<RajTextView>(R.id.error_message).text = message
        findViewById<RajTextView>(R.id.error_message).setCompoundDrawablesRelativeWithIntrinsicBounds(0, ic, 0, 0)
        if (which == PROGRESS) {
            findViewById<RajButton>(R.id.btn_retry).visibility = View.GONE
            findViewById<RajTextView>(R.id.error_message).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        } else if (which == MAIN) {
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            findViewById<RajTextView>(R.id.error_message).visibility = View.GONE
            findViewById<RajButton>(R.id.btn_retry).visibility = View.GONE
        } else if (which == ERROR) {
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            findViewById<RajTextView>(R.id.error_message).visibility = View.VISIBLE
            findViewById<RajButton>(R.id.btn_retry).visibility = View.VISIBLE
        }
    }
}
