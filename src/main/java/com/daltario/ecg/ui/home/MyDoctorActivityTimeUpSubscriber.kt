/*
 * Passes the stop response's onlineRemainTimes to finishDocDialog, so the closing dialog shows the
 * count returned by the server rather than the activity's stored value.
 */
package com.daltario.ecg.ui.home

import android.app.Activity
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.StopDoc
import com.zhouyou.http.subsciber.IProgressDialog

class MyDoctorActivityTimeUpSubscriber(private val activity: MyDoctorActivity, context: Activity, dialog: IProgressDialog?) :
    RxSubscriber<StopDoc>(context,dialog){
    override fun onSucc(t: StopDoc) {
        activity.finishDocDialog(t.onlineRemainTimes)
    }
}
