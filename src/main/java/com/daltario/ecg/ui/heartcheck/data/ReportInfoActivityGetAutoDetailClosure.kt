/*
 * Fills in the automatic-analysis report for ReportInfoActivity. When the returned result names a
 * PDF, it shows the file row labelled with the report name and stores the full URL in
 * autoReportPath. It also makes the row open ReportPdfActivity.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView

import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.visible
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.AutoReportData
import com.zhouyou.http.subsciber.IProgressDialog

class ReportInfoActivityGetAutoDetailClosure(val activity: ReportInfoActivity, rxAppCompatActivity: Activity, progressDialog: IProgressDialog?) : RxSubscriber<AutoReportData>(rxAppCompatActivity, progressDialog) {
    override fun onSucc(t: AutoReportData) {
        // An empty result leaves the file row untouched. contains matches ".pdf" anywhere in the
        // string, not only at the end.
        if (t.result.length > 0) {
            if (t.result.contains(".pdf")) {
                activity.findViewById<LinearLayout>(R.id.mFileRoot).visible()
                activity.findViewById<TextView>(R.id.mFileTv).text = "(自动分析)" + activity.report.name + ".pdf"
                activity.autoReportPath = com.daltario.ecg.api.Apis.url("https://www.ecg-report.example:8091") + t.result
                activity.findViewById<LinearLayout>(R.id.mFileRoot).click {
                    // The URL passed here is the same Apis.url base plus t.result that was saved
                    // in autoReportPath.
                    ReportPdfActivity.start(activity, com.daltario.ecg.api.Apis.url("https://www.ecg-report.example:8091") + t.result, activity.report.name, activity.report.fileCreateTime, true)
                }
            }
        }
    }
    /**
     * Failures are ignored, so no error is shown and the file row stays as it was.
     */
    override fun onFail(code: Int, msg: String) {
    }
}
