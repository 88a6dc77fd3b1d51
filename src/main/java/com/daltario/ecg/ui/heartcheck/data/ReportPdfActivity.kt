/*
 * Shows a PDF report in this activity, downloading it into a cache folder first unless a matching
 * copy is already there. The static start method opens this activity only when EcgApp.isX5Succ()
 * is true and otherwise hands the URL to an external app. Inside, initView attaches the
 * TbsReaderView and calls openFile, which either opens the cached file or downloads it and then
 * calls openPdf. openPdf fills the header's right text with 播报 and 分享 click spans and loads the
 * file into the viewer. SharedPreferences keyed by the file name hold each download's length and
 * URL for the cache check.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Browser
import android.util.Log
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.TimeUtils
import com.lxj.androidktx.core.appendClickSpan
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.longClick
import com.lxj.androidktx.core.putLong
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.visible
import com.tencent.smtt.sdk.TbsReaderView
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.utils.TTSManager
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.Date
import kotlinx.android.synthetic.main.activity_report_pdf.*
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.newLoading

class ReportPdfActivity : BaseActivity() {
    /**
     * Set in initView, spoken through by the 播报 span, stopped in onStop and released in onDestroy.
     */
    private lateinit var ttsManager: TTSManager

    /**
     * Becomes true when openFile finds a matching cached file; openFile then skips the download.
     */
    var isDownload = false
    private var download: Disposable? = null
    /**
     * Created on first use in initView; its callback ignores every event.
     */
    private val mTbsReaderView: TbsReaderView by lazy {
        TbsReaderView(this, TbsReaderView.ReaderCallback { _, _, _ ->
        })
    }
    private val pdfUrl by lazy {
        intent.getStringExtra("url")
    }
    private val name by lazy {
        intent.getStringExtra("name")
    }
    private val createTime: Long by lazy {
        intent.getLongExtra("createTime", 0L)
    }
    private val isAuto: Boolean by lazy {
        intent.getBooleanExtra("auto", false)
    }
    private val message: String? by lazy {
        intent.getStringExtra("message")
    }

    /**
     * Used both as the download folder and as the reader's temp path; the internal cache plus
     * "/pdf" is used only when externalCacheDir is null.
     */
    private val cachePath: String
        get() = externalCacheDir?.path ?: (cacheDir.path + "/pdf")

    internal val downloadLoading by lazy {
        newLoading(this, "正在下载")
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_report_pdf
    }

    override fun initView(savedInstanceState: Bundle?) {
        ttsManager = TTSManager.getInstance()
        ttsManager.init()
        if (isAuto) {
            mHeaderBar.setTitle("分析报告")
        }
        mHeaderBar.rightTv.gone()
        mTbsParent?.addView(
            mTbsReaderView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        // Returning true consumes long presses on the viewer.
        mTbsReaderView.longClick {
            true
        }
        // Runs after the viewer is added to mTbsParent, so openPdf can load the file into it.
        openFile(pdfUrl)
    }

    internal fun openPdf(absPath: String) {
        mHeaderBar.rightTv.visible()
        // Clearing the text first keeps spans from a previous openPdf call from piling up.
        mHeaderBar.rightTv.apply {
            text = ""
            if (!message.isNullOrEmpty()) {
                appendClickSpan("播报  ", Color.BLACK) {
                    ttsManager.speakText(message)
                }
            }
            appendClickSpan("分享", Color.BLACK) {
                //启动系统的分享
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                val file = File(absPath)
                var shareUri: Uri? = null
                // From Android N, a content URI from the FileProvider with authority packageName
                // plus ".utils.fileprovider" is shared; older versions share a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    shareUri = FileProvider.getUriForFile(
                        this@ReportPdfActivity,
                        "$packageName.utils.fileprovider",
                        file
                    )
                } else {
                    shareUri = Uri.fromFile(file)
                }
                intent.putExtra(Intent.EXTRA_STREAM, shareUri)
                intent.type = "application/pdf"
                startActivity(Intent.createChooser(intent, "分享到"))
            }
        }

        // If the file is missing, the share span is still shown but nothing is loaded.
        if (File(absPath).exists()) {
            var bundle = Bundle()
            bundle.putString("filePath", absPath)
            bundle.putString("tempPath", cachePath)
            // The extension goes to preOpen first, and openFile runs only if preOpen returns true.
            if (mTbsReaderView.preOpen(parseFormat(absPath), false)) {
                mTbsReaderView.openFile(bundle)
            }
        }
    }

    private fun parseFormat(fileName: String): String {
        // For "report_a.pdf" this returns "pdf"; with no dot, lastIndexOf gives -1, so the whole
        // string is returned.
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    private fun openFile(url: String) {
        Log.d("pdfUrl", url)
        // The same name and createTime always give the same file name, which also serves as the
        // preferences key for this report.
        val baseName = "${name}_${TimeUtils.date2String(Date(createTime), "yyyyMMddHHmmss")}.pdf"
        val path = "$cachePath${File.separator}$baseName"
        var file = File(path)
        // A cached file is reused only if its length matches the length stored after its download
        // and its stored URL matches this URL; otherwise it is downloaded again.
        if (file.exists() && file.length() == sp().getLong(baseName, 0L)
            && sp().getString("${baseName}_url", "") == url
        ) {
            isDownload = true
        }

        if (isDownload) {
            openPdf(path)
        } else {
            downloadLoading.show()
            download = EasyHttp.downLoad(url)
                    .savePath(cachePath)
                    .saveName(baseName)
                    .execute(object : DownloadProgressCallBack<String>() {
                        override fun onComplete(path: String) {
                            // Stores the length and URL that the next openFile call checks.
                            sp().putLong(baseName, File(path).length())
                            sp().putString("${baseName}_url", url)
                            downloadLoading.dismiss()
                            openPdf(path)
                        }

                        // On failure the dialog closes and a toast is shown; no file is opened.
                        override fun onError(e: ApiException) {
                            downloadLoading.dismiss()
                            toast("下载失败")
                        }

                        override fun update(
                            bytesRead: Long,
                            contentLength: Long,
                            done: Boolean
                        ) {

                        }

                        override fun onStart() {

                        }
                    })
        }
    }

    override fun onStop() {
        super.onStop()
        ttsManager.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the download keeps onComplete from running after the activity is destroyed.
        download?.dispose()
        ttsManager.destory()
        mTbsReaderView?.onStop()
        mTbsParent.removeView(mTbsReaderView)
    }

    override fun finish() {
        // Dismisses the loading dialog if a download is still running when the activity closes.
        if (downloadLoading.isShowing) {
            downloadLoading.dismiss()
        }
        super.finish()
    }

    companion object {
        fun start(
            ctx: Context,
            url: String,
            name: String,
            createTime: Long,
            auto: Boolean = false,
            message: String = ""
        ) {
            // Calls initX5 once if needed, then checks isX5Succ() again before choosing the in-app
            // viewer.
            if (!EcgApp.isX5Succ()) {
                EcgApp.initX5()
            }
            if (EcgApp.isX5Succ()) {
                val intent = Intent(ctx, ReportPdfActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("name", name)
                intent.putExtra("createTime", createTime)
                intent.putExtra("auto", auto)
                intent.putExtra("message", message)
                ctx.startActivity(intent)
            } else {
                //启动系统的PDF阅读
                val uri = Uri.parse(url)
                // Fallback when isX5Succ() is still false: any app that can view the URL may
                // handle it, and the intent carries this app's package name.
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, ctx.packageName)
                try {
                    ctx.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // Shows a toast instead of crashing when no app can handle the URL.
                    ctx.toast("没有可以打开报告的应用")
                }
            }


        }
    }
}
