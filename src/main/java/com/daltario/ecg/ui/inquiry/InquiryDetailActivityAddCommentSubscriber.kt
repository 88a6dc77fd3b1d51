/*
 * Handles the reply to posting an evaluation: on success it toasts and reloads the inquiry detail
 * through getData; on failure it toasts the server's message on the activity.
 */
package com.daltario.ecg.ui.inquiry

import com.lxj.androidktx.core.toast
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class InquiryDetailActivityAddCommentSubscriber(
    private val activity: InquiryDetailActivity,
    progressDialog: IProgressDialog
) : RxSubscriber<String>(activity,progressDialog){
    override fun onSucc(msg: String) {
        activity.toast("评价成功")
        activity.getData()
    }

    override fun onFail(status: Int, msg: String) {
        activity.toast(msg)
    }
}
