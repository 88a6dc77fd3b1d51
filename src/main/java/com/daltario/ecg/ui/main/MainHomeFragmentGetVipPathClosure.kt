/*
 * On success it opens WebVipActivity at the returned skipPath.
 */
package com.daltario.ecg.ui.main

import android.content.Context

import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.vipPath

class MainHomeFragmentGetVipPathClosure(private val fragment: MainHomeFragment, activity: Context)
    : RxSubscriber<vipPath>(activity) {
    override fun onSucc(t: vipPath) {
        WebVipActivity.start(fragment.requireContext(),t.skipPath)
    }

    // failures are silently ignored
    override fun onFail(code: Int, msg: String) {
    }
}
