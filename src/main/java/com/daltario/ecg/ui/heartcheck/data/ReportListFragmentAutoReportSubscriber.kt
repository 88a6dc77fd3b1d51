/*
 * Opens the generated automatic report as a PDF. The result path from the response is appended to
 * the base URL built by Apis.url and passed along with the report name and creation time.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.content.Context

import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.AutoReportData
import com.daltario.ecg.bean.ReportData

class ReportListFragmentAutoReportSubscriber(
    private val fragment: ReportListFragment,
    private val report: ReportData,
    context: Context
) : RxSubscriber<AutoReportData>(context) {
    override fun onSucc(t: AutoReportData) {
        ReportPdfActivity.start(fragment.requireContext(), com.daltario.ecg.api.Apis.url("https://www.ecg-reports.example:8091") + t.result, report.name, report.fileCreateTime)
    }
}
