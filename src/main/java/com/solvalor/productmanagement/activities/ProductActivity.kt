/*
 * Shows a two-tab pager for goods out and goods in, and asks for confirmation before leaving on
 * Back. onCreate attaches PagerAdapter to the ViewPager and lets TabLayout build tabs from it. It
 * then replaces the first two tabs' views with bold, centered, all-caps RajTextViews.
 */
package com.solvalor.productmanagement.activities

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.widget.ImageButton
import com.solvalor.productmanagement.Solvalor
import com.solvalor.productmanagement.R
import com.solvalor.productmanagement.adapters.PagerAdapter
import com.solvalor.productmanagement.widgets.RajTextView

class ProductActivity : AppCompatActivity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Solvalor.localeContext(base))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<ImageButton>(R.id.go_back).setOnClickListener { finish() }
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        val viewPager = findViewById<ViewPager>(R.id.pager)
        val adapter = PagerAdapter(supportFragmentManager)
        viewPager.adapter = adapter
        // Tabs exist only after this call, so the getTabAt lookups must follow it; each !! throws
        // if the adapter yields fewer than two pages.
        tabLayout.setupWithViewPager(viewPager)

        val tab1 = RajTextView(this)
        tab1.text = getString(R.string.goods_out)
        tab1.typeface = Solvalor.BOLD
        tab1.isAllCaps = true
        tab1.gravity = Gravity.CENTER
        tabLayout.getTabAt(0)!!.customView = tab1
        val tab2 = RajTextView(this)
        tab2.text = getString(R.string.goods_in)
        tab2.typeface = Solvalor.BOLD
        tab2.isAllCaps = true
        tab2.gravity = Gravity.CENTER
        tabLayout.getTabAt(1)!!.customView = tab2
    }

    /**
     * super is not called, so Back alone never closes the screen: only Yes finishes it, and No
     * just dismisses the dialog.
     */
    override fun onBackPressed() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(getString(R.string.exit))
        alertDialog.setMessage(getString(R.string.exit_desc))
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), { _, _ ->
            alertDialog.dismiss()
            finish()
        })
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), { _, _ ->
            alertDialog.dismiss()
        })
        alertDialog.show()
    }
}
