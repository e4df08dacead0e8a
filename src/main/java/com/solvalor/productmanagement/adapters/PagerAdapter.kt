/*
 * Supplies a two-page pager whose pages are a new OutgoingFragment at position 0 and a new
 * IncomingFragment at position 1, each with an empty title.
 */
package com.solvalor.productmanagement.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.solvalor.productmanagement.fragments.IncomingFragment
import com.solvalor.productmanagement.fragments.OutgoingFragment

class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    override fun getPageTitle(position: Int): CharSequence? {
        return ""
    }

    override fun getItem(position: Int): Fragment {
        // Any position other than 0 or 1 falls back to OutgoingFragment, although getCount limits
        // positions to 0 and 1.
        return when (position) {
            0 -> OutgoingFragment()
            1 -> IncomingFragment()
            else -> OutgoingFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }

}
