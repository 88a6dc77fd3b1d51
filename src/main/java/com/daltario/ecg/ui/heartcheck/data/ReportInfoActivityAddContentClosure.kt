/*
 * Clears the chat input after content is sent for ReportInfoActivity, reloads the conversation
 * through getDetailsByRec, then shows a confirmation toast.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.app.Activity
import android.widget.EditText

import com.lxj.androidktx.core.toast
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class ReportInfoActivityAddContentClosure(val activity: ReportInfoActivity, rxAppCompatActivity: Activity, progressDialog: IProgressDialog?) : RxSubscriber<String>(rxAppCompatActivity, progressDialog) {
    /**
     * Only success is handled; onFail is not overridden, so failures go to RxSubscriber's own
     * handling.
     */
    override fun onSucc(data: String) {
        activity.findViewById<EditText>(R.id.mContentEt).setText("")
        activity.getDetailsByRec()
        activity.toast("发送成功")
    }
}
