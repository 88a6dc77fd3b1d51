/*
 * Subscriber for the stop-consultation request: on success it shows a session-ended toast and
 * closes ReportInfoActivity, while failures fall to the handling inherited from RxSubscriber.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.app.Activity
import com.lxj.androidktx.core.toast
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.StopDoc
import com.zhouyou.http.subsciber.IProgressDialog

class ReportInfoActivityStopConsultSubscriber : RxSubscriber<StopDoc>{
    private var activity: ReportInfoActivity
    constructor(
        activity: ReportInfoActivity,
        context: Activity,
        dialog: IProgressDialog?
    ) : super(context, dialog) {
        this.activity = activity
    }

    override fun onSucc(t: StopDoc) {
        activity.toast("已结束会话")
        activity.finish()
    }
}
