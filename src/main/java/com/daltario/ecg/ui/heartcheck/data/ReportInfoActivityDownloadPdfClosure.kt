/*
 * Download callback for a report PDF. On completion it saves the file's byte length and its source
 * URL in shared preferences, dismisses the activity's download dialog, then passes the path to
 * activity.downloadPdf.
 */
package com.daltario.ecg.ui.heartcheck.data

import com.lxj.androidktx.core.putLong
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException

import java.io.File

class ReportInfoActivityDownloadPdfClosure(private val fileName: String, private val pdfUrl: String, private val activity: ReportInfoActivity) : DownloadProgressCallBack<String>() {
    override fun onComplete(path: String) {
        val file = File(path)
        // The two entries share one key stem: for fileName "a.pdf", the length is stored under
        // "a.pdf" and the URL under "a.pdf_url".
        sp().putLong(fileName, file.length())
        sp().putString(fileName+"_url",pdfUrl)
        activity.downloadLoading.dismiss()
        activity.downloadPdf(path)
    }

    override fun onError(e: ApiException) {
        activity.downloadLoading.dismiss()
        activity.toast("下载失败")
    }

    /**
     * onStart and update are empty, so no progress is reported while downloading.
     */
    override fun onStart() {

    }

    override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {

    }
}
