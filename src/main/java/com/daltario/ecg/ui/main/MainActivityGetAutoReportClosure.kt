/*
 * On a successful auto-report request, opens ReportPdfActivity with the result of Apis.url on a
 * fixed base address plus the returned result path, along with the report's name and creation
 * time.
 */
package com.daltario.ecg.ui.main

import android.app.Activity

import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.AutoReportData
import com.daltario.ecg.ui.heartcheck.data.ReportPdfActivity

class MainActivityGetAutoReportClosure(activity: Activity):RxSubscriber<AutoReportData>(activity){
    override fun onSucc(t: AutoReportData) {
        ReportPdfActivity.start(
            context,
            com.daltario.ecg.api.Apis.url("https://reports.example:8091")+t.result,
            t.name,
            t.fileCreateTime
        )
    }
}
