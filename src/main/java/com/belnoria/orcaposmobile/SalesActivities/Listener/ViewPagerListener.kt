/*
 * Forwards each newly selected ViewPager page index to the supplied closure; scroll callbacks are
 * deliberately left empty, so only selection changes reach the caller.
 */
package com.belnoria.orcaposmobile.SalesActivities.Listener

import androidx.viewpager.widget.ViewPager

class ViewPagerListener(private val closure:(index: Int) -> Unit): ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        closure(position)
    }
}
