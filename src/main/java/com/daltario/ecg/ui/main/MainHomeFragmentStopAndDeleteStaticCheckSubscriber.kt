/*
 * String-result subscriber with no progress dialog whose failure handling runs the inherited
 * onFail inside runOnUIThread; other callbacks keep the base behaviour.
 */
package com.daltario.ecg.ui.main

import android.content.Context

import com.lxj.androidktx.core.runOnUIThread
import com.daltario.ecg.api.RxSubscriber

class MainHomeFragmentStopAndDeleteStaticCheckSubscriber(context: Context) :
    RxSubscriber<String>(context) {
    override fun onFail(code: Int, msg: String) {
        runOnUIThread {
            super.onFail(code, msg)
        }
    }
}
