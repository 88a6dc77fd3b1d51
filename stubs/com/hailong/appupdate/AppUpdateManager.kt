// Stand-in for AppUpdate (com.hailong.appupdate): the update dialog. "立即更新" hands the apk URL to
// the system DownloadManager; "以后再说" (not shown when the update is forced) fires the cancel listener.
package com.hailong.appupdate

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import com.hailong.appupdate.widget.OnCancelListener

class AppUpdateManager private constructor() {

    class Builder(private val activity: Activity) {
        private var apkUrl = ""
        private var content: Array<String> = emptyArray()
        private var title: String? = null
        private var force = false
        private var cancelListener: OnCancelListener? = null

        fun apkUrl(url: String) = apply { apkUrl = url }
        fun updateContent(content: Array<String>) = apply { this.content = content }
        fun title(title: String?) = apply { this.title = title }
        fun updateForce(force: Boolean) = apply { this.force = force }
        fun cancelListener(listener: OnCancelListener) = apply { cancelListener = listener }

        fun build(): AlertDialog {
            val builder = AlertDialog.Builder(activity)
                .setTitle(if (title.isNullOrEmpty()) "发现新版本" else title)
                .setMessage(content.joinToString("\n"))
                .setCancelable(!force)
                .setPositiveButton("立即更新") { _, _ -> download() }
            if (!force) builder.setNegativeButton("以后再说") { _, _ -> cancelListener?.onCancel() }
                .setOnCancelListener { cancelListener?.onCancel() }
            return builder.show()
        }

        private fun download() {
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(
                DownloadManager.Request(Uri.parse(apkUrl)).setTitle(title ?: "发现新版本")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            )
        }
    }
}
