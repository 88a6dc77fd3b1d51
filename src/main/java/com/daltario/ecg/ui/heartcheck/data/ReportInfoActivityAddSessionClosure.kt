/*
 * Handles the reply to opening a consultation session. On success it stores inquiry_doctor_id on
 * the activity and reloads the conversation; on failure it first hides the input row.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.app.Activity
import android.view.View
import android.widget.LinearLayout

import com.daltario.ecg.R
import com.daltario.ecg.api.AddByConsultByDoc
import com.daltario.ecg.api.RxSubscriber

class ReportInfoActivityAddSessionClosure(val activity: ReportInfoActivity, rxAppCompatActivity: Activity) : RxSubscriber<AddByConsultByDoc>(rxAppCompatActivity) {
    override fun onSucc(t: AddByConsultByDoc) {
        activity.id = t.inquiry_doctor_id
        activity.getDetailsByRec()
    }
    override fun onFail(code: Int, msg: String) {
        activity.findViewById<LinearLayout>(R.id.linInput).visibility = View.GONE
        // When the failure code is 1306, the conversation is still reloaded before the parent
        // onFail runs.
        if (code == 1306) {
            activity.getDetailsByRec()
        }
        super.onFail(code, msg)
    }
}
