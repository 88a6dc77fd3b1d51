/*
 * Opens WebVipActivity with the skipPath returned by the VIP path request; no progress dialog is
 * passed, and only success is handled.
 */
package com.daltario.ecg.ui.home

import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.vipPath
import com.daltario.ecg.ui.main.WebVipActivity

/**
 * @Description: 跳转路径获取
 */
class MyEquityListActivityGetVipPathClosure internal constructor(private var activity: MyEquityListActivity) : RxSubscriber<vipPath>(activity) {

    override fun onSucc(t: vipPath) {
        WebVipActivity.start(activity,t.skipPath)
    }
}
