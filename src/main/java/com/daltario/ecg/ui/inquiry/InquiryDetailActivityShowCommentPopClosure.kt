/*
 * Fetches an existing evaluation and shows it in an InquriyCommentPop, filled with its star level
 * and text; failures are toasted on the activity.
 */
package com.daltario.ecg.ui.inquiry

import com.lxj.androidktx.core.toast
import com.lxj.xpopup.XPopup
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.InquiryComment
import com.daltario.ecg.ui.pop.InquriyCommentPop
import com.zhouyou.http.subsciber.IProgressDialog
import net.torberex.library.api.ApiResponse

class InquiryDetailActivityShowCommentPopClosure(
    private val activity: InquiryDetailActivity,
    progressDialog: IProgressDialog
) : RxSubscriber<InquiryComment>(activity,progressDialog) {

    override fun onSuccFullData(response: ApiResponse<InquiryComment>) {
        // Only the first element of datas is displayed.
        val data = response.datas[0]
        // The popup's callback is empty, so any action taken in it sends nothing back.
        XPopup.Builder(context)
            .asCustom(
                InquriyCommentPop(
                    context,
                    true,
                    data.starLevel,
                    data.content,
                    { _, _ ->

                    }
                )
            )
            .show()
    }

    override fun onFail(status: Int, msg: String) {
        activity.toast(msg)
    }
}
