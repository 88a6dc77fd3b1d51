/*
 * Shows one ECG report and the chat with a doctor about it. initView gets the report either from a
 * parcelable extra or, when a reportId extra is given, by fetching it. fetchView then fills the
 * views, wires the buttons and starts two main-thread timers: a 10-second poll that calls
 * getDetailsByRec while id is set, and a 1-second countdown that runs while isStartDoc is true.
 * Network results go to separate subscriber classes that receive this activity, which is why
 * several members are internal. report must be assigned before fetchView or any method that reads
 * it.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.TimeUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toDateString
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.enums.PopupType
import com.lxj.xpopup.impl.ConfirmPopupView
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.bean.ReportData
import com.daltario.ecg.ui.pop.CommonDialog
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import com.zhouyou.http.EasyHttp

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_report_info.*

import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.ui.newLoading

//看病详情
class ReportInfoActivity : BaseActivity() {

    /**
     * Set in initView from the extra; on the reportId path it must be assigned before fetchView
     * runs, or reading it throws UninitializedPropertyAccessException.
     */
    internal lateinit var report: ReportData
    lateinit var avatorImgPath: String
    lateinit var inquiryId: String

    /**
     * isStartDoc turns the countdown on; lastTime holds the remaining consultation time in
     * milliseconds.
     */
    internal var isStartDoc = false
    internal var lastTime = 0L

    /**
     * An empty id means there is no active consultation: the header button just closes the screen,
     * and the 10-second poll does nothing.
     */
    internal var id = ""
    /**
     * Falls back to an empty string, so an empty value chooses the path that reads the report from
     * the intent.
     */
    private val reportId: String by lazy { intent.getStringExtra("reportId") ?: "" }

    private var disposable: Disposable? = null
    private var timeDisposable: Disposable? = null

    var autoReportPath: String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_report_info
    }

    override fun initView(savedInstanceState: Bundle?) {
        if (reportId.isEmpty()) {
            // The !! throws if neither reportId nor report was passed.
            report = intent.getParcelableExtra("report")!!
            fetchView()
        } else {
            getReportData()
        }
        mHeaderBar.rightTv.click {
            //停止咨询
            if (id.isEmpty()) {
                finish()
            } else {
                val dialog = CommonDialog.create(this, "您是否确认结束咨询？", "取消", "确认", {
                    Apis.stopConsultDoc(id, "1").bindToLifecycle(this@ReportInfoActivity)
                        .subscribe(ReportInfoActivityStopConsultSubscriber(this@ReportInfoActivity, context, getLoading()))
                })
                XPopup.Builder(this@ReportInfoActivity)
                    .asCustom(dialog).show()
            }
        }
    }

    private fun getReportData() {
        Apis.getReportData(reportId)
            .bindToLifecycle(this)
            .subscribe(ReportInfoActivityGetReportDataClosure(this, getLoading()))
    }


    fun fetchView() {
        mStartTimeTv.text = report.fileCreateTime.toDateString()
        mLongTimeTv.text = report.long

        // The file entry appears only when a report path also exists, so status 6 with an empty
        // path shows no file row.
        if (report.recordStatus == 6) {//生成了医生分析报告
            if (report.reportFilePath.isNotEmpty()) {
                mFileRoot.visible()
                mFileTv.text = "(医生分析)${report.name}.pdf"
                mFileRoot.click {
                    ReportPdfActivity.start(this@ReportInfoActivity, Apis.url("https://reports.example:8091${report.reportFilePath}"), report.name, report.fileCreateTime)
                }
            }
        }

        // Only reports without status 6 load the automatic report.
        if (report.recordStatus != 6) {
            getAutoDetail()
        }



        // reverseLayout is true, so the list fills from the bottom.
        mListView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
        mListView.adapter = adapter

        // The initial delay is 0, so the first poll runs at once. bindToLifecycle ends both timers
        // with the activity's lifecycle.
        disposable = Flowable.interval(0L, 10L, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).bindToLifecycle(this).subscribe {
            if (id.isNotEmpty()) {
                getDetailsByRec()
            }
        }
        timeDisposable = Flowable.interval(0L, 1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).bindToLifecycle(this).subscribe {
            if (isStartDoc) {
                if (lastTime <= 0L) {
                    // The flags are cleared before the stop request, so later ticks skip this
                    // branch and do not send it again.
                    isStartDoc = false
                    lastTime = 0L
                    Apis.stopConsultDoc(id, "3", "Y").bindToLifecycle(this@ReportInfoActivity)
                        .subscribe(ReportInfoActivityConsultTimeUpSubscriber(this@ReportInfoActivity, context, getLoading()))
                } else {
                    // Example: from 300000 the first tick leaves 299000, shown as 04:59.
                    lastTime -= 1000
                    textTime.text = "咨询中 " + lastTime.toDateString("mm:ss")
                }
            }

        }
        mSendBtn.click {
            val content = mContentEt.text.toString()
            // Only an empty string is ignored; text made only of spaces is still sent.
            if (content.isNotEmpty())
                addContent(content)
        }
        if (report.recordStatus == 6) {
            textJkts.visible()
        } else {
            textJkts.gone()
        }
        textJkts.click {
            // A null or empty advice only shows a toast.
            if (report.healthyAdvice.isNullOrEmpty()) {
                toast("暂无建议")
            } else {
                val advicePop = ConfirmPopupView(context)
                advicePop.setTitleContent(title, report.healthyAdvice, null)
                // With the cancel text emptied and the cancel button hidden, the popup has a
                // single confirm button.
                advicePop.setCancelText("")
                advicePop.setConfirmText("确定")
                advicePop.hideCancelBtn()
                XPopup.Builder(this)
                    .popupType(PopupType.Center)
                    .asCustom(advicePop)
                    .show()
            }
        }
        // When the report was fetched by id, the PDF viewer opens right after the views are
        // filled.
        if (reportId.isNotEmpty()) {
            ReportPdfActivity.start(this, Apis.url("https://reports.example:8091${report.reportFilePath}"), report.name, report.fileCreateTime)
        }
        getReportStates()
    }

    private fun getReportStates() {
        Apis.getValidConsultDoc(report.id)
            .bindToLifecycle(this)
            .subscribe(ReportInfoActivityGetReportStatesClosure(this, context))
    }

    //发送咨询
    private fun addContent(content: String) {
        Apis.addReplyByConsultDoc(id, content).bindToLifecycle(this)
            .subscribe(ReportInfoActivityAddContentClosure(this, context, getLoading()))
    }


    internal val adapter: ReportInfoActivityChatAdapter by lazy { ReportInfoActivityChatAdapter(this) }
    private fun getCachePath(): String {
        // If external storage is unavailable, the cache directory's pdf subfolder is used instead.
        return externalCacheDir?.path ?: "${cacheDir.path}/pdf"
    }

    /**
     *download pdf
     */
    internal fun downloadPdf(pdfUrl: String) {
        //1.目标路径
        var path = getCachePath()
        // The name joins the report name and its creation time as yyyyMMddHHmmss, so each report
        // gets its own file.
        var fileName = "${report.name}_${TimeUtils.date2String(Date(report.fileCreateTime), "yyyyMMddHHmmss")}.pdf"
        var filePath = "$path${File.separator}$fileName"
        // A cached file is reused only if its length equals the length stored in shared
        // preferences under its name and its stored URL equals pdfUrl; otherwise it is downloaded
        // again.
        if (File(filePath).exists() && File(filePath).length() == sp().getLong(fileName, 0L) && sp().getString("${fileName}_url", "") == pdfUrl) {
            Intent(Intent.ACTION_SEND)
                .apply {
                    var file = File(filePath)
                    putExtra(Intent.EXTRA_STREAM, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(this@ReportInfoActivity, "$packageName.utils.fileprovider", file)
                    } else {
                        Uri.fromFile(file)
                    })
                    type = "application/pdf"
                    startActivity(Intent.createChooser(this, "分享到"))
                }
        } else {
            // The dialog is shown before the download starts; the download callback receives the
            // file name and URL.
            downloadLoading.show()
            EasyHttp.downLoad(pdfUrl)
                .savePath(path)
                .saveName(fileName)
                .execute(ReportInfoActivityDownloadPdfClosure(fileName, pdfUrl, this@ReportInfoActivity))
        }

    }

    private fun getAutoDetail() {
        Apis.getAutoReport(report.id)
            .bindToLifecycle(this)
            .subscribe(ReportInfoActivityGetAutoDetailClosure(this, context, getLoading()))
    }

    /**
     * Created on first use and reused for every download.
     */
    internal val downloadLoading: Dialog by lazy {
        newLoading("正在下载")
    }


    internal var imgDialog: BasePopupView? = null
    internal fun addSession() {
        Apis.addByConsultByDoc(report.id, "dynamic").bindToLifecycle(this)
            .subscribe(ReportInfoActivityAddSessionClosure(this, context))
    }

    internal fun getDetailsByRec() {
        Apis.checkReportSession(report.id)
            .bindToLifecycle(this)
            .subscribe(ReportInfoActivityGetDetailsByRecClosure(this))
    }


    override fun onDestroy() {
        super.onDestroy()
        // These lines only drop the references; the subscriptions themselves end through
        // bindToLifecycle.
        disposable = null
        timeDisposable = null
    }


}
