/*
 * Turns ViewPager page changes into a single callback: onPageSelected passes the new page index to
 * the closure, and scroll events are ignored.
 */
package com.belnoria.orcaposmobile.ProjectListener

import androidx.viewpager.widget.ViewPager

class ActivationViewPagerListener(
    private val closure: (Int) -> Unit
) : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
       closure(position)
    }
}
