/*
 * Opens the report behind a conversation row. A report with status 4 is opened by URL, either in
 * ReportPdfActivity when EcgApp.isX5Succ() is true or in an external viewer otherwise. Every other
 * status asks the activity to load it through getAutoDetail with the row's reportId.
 */
package com.daltario.ecg.ui.inquiry

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Browser
import com.daltario.ecg.EcgApp
import com.daltario.ecg.bean.InquiryListData
import com.daltario.ecg.ui.heartcheck.data.ReportPdfActivity
import org.jetbrains.anko.internals.AnkoInternals

class InquiryDetailActivityOpenReportClosure(val item: InquiryListData, val activity: InquiryDetailActivity) : () -> Unit {
    override fun invoke() {
        if (item.reportStatus == 4) {
            if (EcgApp.isX5Succ()) {
                // The URL is the result of Apis.url on the base address followed by the row's
                // filepath, and the report time is passed as "time".
                AnkoInternals.internalStartActivity(
                    activity,
                    ReportPdfActivity::class.java,
                    arrayOf(
                        "url" to com.daltario.ecg.api.Apis.url("https://www.reports.example:8091") + item.filepath,
                        "time" to item.reportTime
                    )
                )
            } else {
                val uri = Uri.parse(com.daltario.ecg.api.Apis.url("https://www.reports.example:8091") + item.filepath)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // This extra asks a browser to reuse one window for links coming from this app.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.context.packageName)
                // If no app can handle the URI, the exception is swallowed and nothing opens.
                try {
                    activity.context.startActivity(intent)
                } catch (ex: ActivityNotFoundException) {

                }
            }
        } else {
            activity.getAutoDetail(item.reportId)
        }
    }
}
