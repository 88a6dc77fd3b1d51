/*
 * Subscriber for MyDoctorActivity's add-doctor request. On success it stores the returned consult
 * id and reloads. On failure it hides the input row, and for code 1306 it also marks the
 * consultation ended and refreshes the data and the card info.
 */
package com.daltario.ecg.ui.home

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.daltario.ecg.R
import com.daltario.ecg.api.AddByConsultByDoc
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.utils.UmengUtils

class MyDoctorActivityAddDoctorClosure(private val activity: MyDoctorActivity,context: Activity) : RxSubscriber<AddByConsultByDoc>(context) {

    override fun onSucc(t: AddByConsultByDoc) {
        UmengUtils.onEvent(activity,"4")
        // This is assigned before getData, so the new id is already in place when getData runs.
        activity.consultId = t.inquiry_doctor_id
        activity.getData()
    }

    override fun onFail(code: Int, msg: String) {
        activity.findViewById<LinearLayout>(R.id.linInput).visibility = View.GONE
        if (code == 1306) {
            activity.findViewById<TextView>(R.id.textTime).text = "咨询已结束"
            activity.getData()
            activity.getCardInfo()
        }
        // Unlike the check subscriber, this one calls super.onFail for every code, including 1306.
        super.onFail(code, msg)
    }
}
