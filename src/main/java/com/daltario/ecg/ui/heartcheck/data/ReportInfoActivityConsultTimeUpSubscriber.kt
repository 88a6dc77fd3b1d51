/*
 * Handles the server reply that ends a consultation whose time has run out. It reloads the
 * conversation and switches the screen into its finished state.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.lxj.androidktx.core.visible
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.StopDoc
import com.zhouyou.http.subsciber.IProgressDialog

import net.torberex.library.base.widgets.asImageView.AsImageView

class ReportInfoActivityConsultTimeUpSubscriber(val activity: ReportInfoActivity, rxAppCompatActivity: Activity, progressDialog: IProgressDialog?) : RxSubscriber<StopDoc>(rxAppCompatActivity, progressDialog) {
    override fun onSucc(data: StopDoc) {
        activity.getDetailsByRec()
        // This finished state sets the time label, hides the input row and the create-session
        // button, and shows textFinish. ReportInfoActivityGetDetailsByRecClosure applies the same
        // state, except for the button.
        activity.findViewById<TextView>(R.id.textTime).text = "咨询已结束"
        activity.findViewById<LinearLayout>(R.id.linInput).visibility = View.GONE
        activity.findViewById<TextView>(R.id.textFinish).visible()
        activity.findViewById<AsImageView>(R.id.mCreateSessionBtn).visibility = View.GONE
    }
}
