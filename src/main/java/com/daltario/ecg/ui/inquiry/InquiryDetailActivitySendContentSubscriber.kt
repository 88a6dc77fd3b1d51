/*
 * Reacts to a successfully sent text message by clearing the mContentEt input, reloading the
 * conversation through getData and toasting; failures fall to the base RxSubscriber handling with
 * the given progress dialog.
 */
package com.daltario.ecg.ui.inquiry

import android.app.Activity
import android.widget.EditText
import com.lxj.androidktx.core.toast
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class InquiryDetailActivitySendContentSubscriber(
    private val activity: InquiryDetailActivity,
    context: Activity,
    progressDialog: IProgressDialog
) : RxSubscriber<String>(context, progressDialog) {
    override fun onSucc(msg: String) {
        activity.findViewById<EditText>(R.id.mContentEt).setText("")
        activity.getData()
        activity.toast("发送成功")
    }
}
