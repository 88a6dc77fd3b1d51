/*
 * On success, logs Umeng event "25" and opens WebVipActivity at the returned skipPath. Failures
 * are ignored.
 */
package com.daltario.ecg.ui.main

import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.vipPath
import com.daltario.ecg.utils.UmengUtils

class MainActivityGetVipPathClosure(
    private val activity: MainActivity
) : RxSubscriber<vipPath>(activity) {

    override fun onSucc(t: vipPath) {
        UmengUtils.onEvent(activity, "25")
        WebVipActivity.start(
            activity,
            t.skipPath
        )
    }

    override fun onFail(code: Int, msg: String) {
        // 请求失败时不做处理
    }

}
