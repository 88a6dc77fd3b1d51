/*
 * Handles the report detail returned for a record. A result containing ".pdf" is treated as a
 * path, appended to the fixed server prefix and opened in ReportPdfActivity. Any other result is
 * shown as a toast.
 */
package com.daltario.ecg.ui.home

import android.app.Activity
import com.lxj.androidktx.core.toast
import com.daltario.ecg.EcgApp
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.AutoReportData
import com.daltario.ecg.ui.heartcheck.data.ReportPdfActivity
import com.zhouyou.http.subsciber.IProgressDialog

class MyDoctorActivityGetAutoDetailClosure(private val activity: MyDoctorActivity,context: Activity,dialog: IProgressDialog) : RxSubscriber<AutoReportData>(context, dialog) {

    override fun onSucc(t: AutoReportData) {

        if (t.result.length > 0 && t.result.contains(".pdf")) {
            // If there is no logged-in user, the name falls back to an empty string.
            ReportPdfActivity.start(activity, com.daltario.ecg.api.Apis.url("https://www.ecg-server.example:8091${t.result}"), EcgApp.userInfo?.name?:"" , t.createTime, true)
        } else {
            activity.toast(t.result)
        }

    }

    /**
     * This override is empty, so failures here show nothing and skip the base-class handling.
     */
    override fun onFail(code: Int, msg: String) {
    }
}
