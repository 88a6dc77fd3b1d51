/*
 * Reports a successful patient phone-call request with a toast and hides the requestCall view, so
 * the request button disappears once it has been granted.
 */
package com.daltario.ecg.ui.home

import android.app.Activity
import android.widget.TextView
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.toast
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class MyDoctorActivityGetPatientPhoneClosure(private val activity: MyDoctorActivity , context: Activity, dialog: IProgressDialog?) :
    RxSubscriber<String>(context,dialog){
    override fun onSucc(t: String) {
        activity.toast("申请成功")
        activity.findViewById<TextView>(R.id.requestCall).gone()
    }
}
