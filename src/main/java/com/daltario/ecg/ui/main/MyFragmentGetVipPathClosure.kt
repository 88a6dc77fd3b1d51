/*
 * Opens the VIP web page at the skipPath returned by the server using the fragment's context;
 * failures are ignored.
 */
package com.daltario.ecg.ui.main

import android.content.Context

import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.vipPath

class MyFragmentGetVipPathClosure(private val fragment: MyFragment, context: Context) : RxSubscriber<vipPath>(context) {
    override fun onSucc(t: vipPath) {
        WebVipActivity.start(fragment.requireContext(), t.skipPath)
    }

    override fun onFail(code: Int, msg: String) {
    }
}
