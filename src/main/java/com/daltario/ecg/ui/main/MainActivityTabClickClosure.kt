/*
 * Handles a click on one main tab, bound to that tab's index. Every index except 2 resets the
 * status bar styling. Index 1 then fetches the VIP path, and the others animate the clicked view
 * and switch fragments.
 */
package com.daltario.ecg.ui.main

import android.view.View

import com.gyf.immersionbar.ImmersionBar
import com.lxj.androidktx.core.postDelay
import com.daltario.ecg.R

internal class MainActivityTabClickClosure(
    private val index: Int,
    private val activity: MainActivity
) : (View) -> Unit {
    override fun invoke(view: View) {
        if (index != 2) {
            ImmersionBar.with(activity)
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.colorNavigation)
                .init()
        }
        if(index==1){
            activity.getVipPath()
        }else{
            view.startAnimation(activity.anim)
            // The fragment switch waits 250 ms after the animation starts.
            activity.postDelay(250L) { activity.changeFragment(index) }
        }
    }
}
