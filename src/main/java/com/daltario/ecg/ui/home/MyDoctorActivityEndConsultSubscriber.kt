/*
 * Handles a successful end-consultation response by showing a confirmation toast, disposing this
 * subscriber and then finishing the owning MyDoctorActivity.
 */
package com.daltario.ecg.ui.home

import android.app.Activity
import com.lxj.androidktx.core.toast
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.StopDoc
import com.zhouyou.http.subsciber.IProgressDialog

class MyDoctorActivityEndConsultSubscriber(private val activity: MyDoctorActivity, context: Activity, dialog: IProgressDialog?) :
    RxSubscriber<StopDoc>(context,dialog){
    override fun onSucc(t: StopDoc) {
        activity.toast("已结束会话")
        // Disposes before finish() so this subscription is cancelled before the activity closes.
        dispose()
        activity.finish()
    }
}
