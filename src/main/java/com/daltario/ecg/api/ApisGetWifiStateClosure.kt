/*
 * Subscriber that sends a WifiState result to one of two callbacks and shows a toast with the
 * message on failure.
 */
package com.daltario.ecg.api

import android.content.ContextWrapper

import com.lxj.androidktx.core.toast

class ApisGetWifiStateClosure internal constructor(
    private val onUpdating: () -> Unit,
    private val onIdel: () -> Unit,
    context: ContextWrapper
) : RxSubscriber<WifiState>(context) {

    override fun onSucc(t: WifiState) {
        // A true status runs onUpdating; false runs onIdel.
        if (t.status) {
            onUpdating()
        } else {
            onIdel()
        }
    }

    override fun onFail(code: Int, msg: String) {
        context.toast(msg)
    }
}
