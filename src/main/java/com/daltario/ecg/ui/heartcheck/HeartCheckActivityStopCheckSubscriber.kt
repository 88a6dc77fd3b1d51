/*
 * Subscriber for the stop-check request that keeps default success handling.
 */
package com.daltario.ecg.ui.heartcheck

import com.lxj.androidktx.core.runOnUIThread
import com.daltario.ecg.api.RxSubscriber

class HeartCheckActivityStopCheckSubscriber(activity: HeartCheckActivity) : RxSubscriber<String>(activity) {
    override fun onFail(code: Int, msg: String) {
        // Runs the inherited failure handling on the UI thread.
        runOnUIThread {
            super.onFail(code, msg)
        }
    }
}
