/*
 * On a successful report-data request, opens ReportPdfActivity from MainActivity. The URL is
 * Apis.url on a fixed base address plus reportFilePath, and the report's name and creation time
 * are passed too.
 */
package com.daltario.ecg.ui.main

import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.ReportData
import com.daltario.ecg.ui.heartcheck.data.ReportPdfActivity
import com.zhouyou.http.subsciber.IProgressDialog

/**
 * The dialog goes to RxSubscriber together with the activity.
 */
class MainActivityGetReportDataClosure(
    private val activity: MainActivity,
    dialog: IProgressDialog
) : RxSubscriber<ReportData>(activity, dialog) {

    override fun onSucc(t: ReportData) {
        ReportPdfActivity.start(
            activity,
            com.daltario.ecg.api.Apis.url("https://reports.example:8091") + t.reportFilePath,
            t.name,
            t.fileCreateTime
        )
    }
}
