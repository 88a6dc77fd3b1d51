/*
 * Receives an automatic report's detail and, when its result path names a PDF, opens
 * ReportPdfActivity with the file server URL, the user's name and the report's creation time.
 */
package com.daltario.ecg.ui.inquiry

import android.app.Activity
import com.daltario.ecg.EcgApp
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.AutoReportData
import com.daltario.ecg.ui.heartcheck.data.ReportPdfActivity
import com.zhouyou.http.subsciber.IProgressDialog

/**
 * 自动报告详情
 */
class InquiryDetailActivityGetAutoDetailClosure(
    private val activity: InquiryDetailActivity,
    context: Activity,
    progressDialog: IProgressDialog
) : RxSubscriber<AutoReportData>(context, progressDialog) {

    override fun onSucc(data: AutoReportData) {

        // A blank result or one without ".pdf" opens nothing and shows no feedback.
        if (data.result.isNotEmpty() && data.result.contains(".pdf")) {
            ReportPdfActivity.start(
                activity, com.daltario.ecg.api.Apis.url("https://files.ecg-portal.example:8091${data.result}"),
                EcgApp.userInfo?.name ?: "",
                data.createTime, true
            )

        }
    }

    /**
     * Failures are swallowed here, so this subscriber shows no error text.
     */
    override fun onFail(status: Int, msg: String) {

    }
}
