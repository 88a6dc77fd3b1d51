/*
 * Handles the consultation-state response for ReportInfoActivity and switches the screen by the
 * isValid string. "0" shows not-started text and a confirmation popup whose action calls
 * addSession. "1" stores the doctor id and loads details. Every other value shows ended text,
 * loads details, hides the input row and shows the finish label. Only the "0" branch leaves the
 * create-session button visible.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.XPopup
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.ValidConsultDoc
import com.daltario.ecg.ui.pop.CommonDialog
import net.torberex.library.base.widgets.asImageView.AsImageView

class ReportInfoActivityGetReportStatesClosure: RxSubscriber<ValidConsultDoc> {

    private var activity: ReportInfoActivity

    constructor(activity: ReportInfoActivity,context: Activity) : super(context) {
        this.activity = activity
    }

    override fun onSucc(t: ValidConsultDoc) {
        // "0": consultation not started, "1": in progress, anything else: finished
        val state = t.isValid
        if (state == "0") {
            activity.findViewById<TextView>(R.id.textTime).text = "咨询未开始"
            XPopup.Builder(activity)
                .asCustom(
                    CommonDialog.create(
                        activity,
                        "咨询将扣除服务权益1次，是否确认咨询。",
                        "取消",
                        "确定",
                        {
                            activity.addSession()
                        }
                    )
                ).show()
        } else if (state == "1") {
            // Assigned before getDetailsByRec, so that call runs with this doctor id already set
            // on the activity.
            activity.id = t.inquiry_doctor_id
            activity.getDetailsByRec()
            activity.findViewById<AsImageView>(R.id.mCreateSessionBtn).visibility = View.GONE
        } else {
            activity.findViewById<TextView>(R.id.textTime).text = "咨询已结束"
            activity.getDetailsByRec()
            activity.findViewById<LinearLayout>(R.id.linInput).visibility = View.GONE
            activity.findViewById<TextView>(R.id.textFinish).visible()
            activity.findViewById<AsImageView>(R.id.mCreateSessionBtn).visibility = View.GONE
        }
    }

    override fun onFail(code: Int, msg: String) {
        // Base failure handling runs first, then the input row and create-session button are
        // hidden whatever the error code.
        super.onFail(code, msg)
        activity.findViewById<LinearLayout>(R.id.linInput).visibility = View.GONE
        activity.findViewById<AsImageView>(R.id.mCreateSessionBtn).visibility = View.GONE
    }
}
