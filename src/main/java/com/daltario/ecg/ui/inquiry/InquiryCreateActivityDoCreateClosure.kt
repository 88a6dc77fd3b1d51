/*
 * Handles the reply to creating an inquiry. On success it opens InquiryDetailActivity for the new
 * record and closes the creation screen; on failure it shows either a popup or a toast.
 */
package com.daltario.ecg.ui.inquiry

import android.app.Activity
import com.lxj.androidktx.core.toast
import com.lxj.xpopup.XPopup
import com.daltario.ecg.api.InquiryId
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog
import org.jetbrains.anko.startActivity

class InquiryCreateActivityDoCreateClosure(private val activity:InquiryCreateActivity,
    context: Activity,
    dialog: IProgressDialog?
) :
    RxSubscriber<InquiryId>(context,dialog, false, false, null) {
    override fun onSucc(t: InquiryId) {
        // The returned inquiry_doctor_id is passed as "id", together with the activity's doctorId.
        activity.startActivity<InquiryDetailActivity>(
            "id" to t.inquiry_doctor_id,
            "doctor_id" to activity.doctorId
        )
        // Because the creation screen is finished here, Back from the detail screen does not
        // return to the filled-in form.
        activity.finish()
    }

    override fun onFail(code: Int, msg: String) {
        // Code 1304 opens the activity's ReportGoodsListPop in a popup instead of a toast; every
        // other failure toasts the server message.
        if (code== 1304){
            XPopup.Builder(context).asCustom(activity.ReportGoodsListPop()).show()
        }else activity.toast(msg)
    }
}
