/*
 * Forwards the popup's start callback to the activity, starting monitoring with the given flag.
 */
package com.daltario.ecg.ui.heartcheck

import com.daltario.ecg.ui.pop.OnCkeckEcgStartListener

class HeartCheckActivityForCheckingEcgStartListener(private val activity: HeartCheckActivityForChecking) :
    OnCkeckEcgStartListener {
    override fun onStart(flag: Int) {
        activity.startXindian(true, flag)
    }
}
