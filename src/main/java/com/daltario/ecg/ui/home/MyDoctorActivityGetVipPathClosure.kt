/*
 * On success, opens WebVipActivity at the returned skipPath and finishes MyDoctorActivity, so back
 * navigation does not return here.
 */
package com.daltario.ecg.ui.home

import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.vipPath
import com.daltario.ecg.ui.main.WebVipActivity

class MyDoctorActivityGetVipPathClosure(private val activity: MyDoctorActivity) :
    RxSubscriber<vipPath>(activity) {
    override fun onSucc(t: vipPath) {
        WebVipActivity.start(activity, t.skipPath)
        activity.finish()
    }
}
