/*
 * Handles the pre-consult check result. When isFinish is "Y", the user must confirm in a dialog
 * before addDoctor is called; for any other value, addDoctor runs at once. On failure, the input
 * row is hidden, and code 1306 switches the screen to its ended state.
 */
package com.daltario.ecg.ui.home

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.daltario.ecg.R
import com.daltario.ecg.api.CheckByDoc
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.ui.pop.CommonDialog

class MyDoctorActivityCheckDocClosure(private val activity: MyDoctorActivity) : RxSubscriber<CheckByDoc>(activity) {

    override fun onSucc(t: CheckByDoc) {
        if (t.isFinish == "Y"){
            // Back presses and taps outside cannot dismiss the dialog, so the user has to choose.
            // One callback calls addDoctor; the other reloads with getData(true), shows the ended
            // label and hides the input.
            XPopup.Builder(activity).dismissOnBackPressed(false).dismissOnTouchOutside(false)
                .asCustom(CommonDialog.create(activity,"咨询将扣除服务权益1次，是否确认咨询。","取消","确定",{activity.addDoctor()}){
                    activity.getData(true)
                    activity.findViewById<TextView>(R.id.textTime).text = "咨询已结束"
                    activity.findViewById<LinearLayout>(R.id.linInput).visibility = View.GONE
                }).show()
        } else {
            activity.addDoctor()
        }
    }

    override fun onFail(code: Int, msg: String) {
        activity.findViewById<LinearLayout>(R.id.linInput).visibility = View.GONE
        // Code 1306 is handled only here; super.onFail runs for every other code.
        if (code == 1306) {
            activity.findViewById<TextView>(R.id.textTime).text = "咨询已结束"
            activity.getData(true)
            activity.getCardInfo()
        } else {
            super.onFail(code, msg)
        }
    }
}
