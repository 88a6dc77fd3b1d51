/*
 * Subscriber for a ReportData request that stores the result on ReportInfoActivity and then
 * refreshes its views.
 */
package com.daltario.ecg.ui.heartcheck.data

import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.ReportData
import com.zhouyou.http.subsciber.IProgressDialog

class ReportInfoActivityGetReportDataClosure: RxSubscriber<ReportData> {
    private var activity: ReportInfoActivity
    constructor(
        activity: ReportInfoActivity,
        dialog: IProgressDialog?
    ):super(activity,dialog){
        this.activity = activity
    }

    override fun onSucc(t: ReportData) {
        activity.report = t
        // Runs after the assignment, so fetchView sees the new report.
        activity.fetchView()
    }


}
