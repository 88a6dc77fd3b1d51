/*
 * After a successful save, shows a toast and then requests the current user's info again by its
 * id.
 */
package com.daltario.ecg.ui.main

import androidx.fragment.app.FragmentActivity
import com.lxj.androidktx.core.toast
import com.daltario.ecg.EcgApp
import com.daltario.ecg.api.RxSubscriber

class MyFragmentSaveHospitalInfoClosure(private val fragment: MyFragment, activity: FragmentActivity) :
    RxSubscriber<String>(activity) {
    override fun onSucc(t: String) {
        fragment.toast("信息更新成功")
        fragment.getUserInfo(EcgApp.userInfo!!.id)
    }
}
