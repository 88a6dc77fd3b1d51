/*
 * Shows one inquiry order: the order in the launching intent fills the doctor header at once, then
 * the full detail is fetched from the server by the order's id. Each request is bound to the
 * activity lifecycle and shows a loading indicator. A failed detail fetch shows the message and
 * closes the screen. The record button passes the order and doctor ids on to
 * InquiryDetailActivity, and the auto-report lookup opens a returned PDF in ReportPdfActivity.
 */
package com.daltario.ecg.ui.inquiry

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.widget.SuperLayout
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.InquiryOrder
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.AutoReportData
import com.daltario.ecg.ui.heartcheck.data.ReportPdfActivity
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import org.jetbrains.anko.startActivity
import org.json.JSONObject

class InquiryOrderDetailActivity : BaseActivity() {

    /**
     * Read from the "order" extra on first use; the non-null assertion throws if the intent lacks
     * it, so every launcher must supply it before initView touches it.
     */
    internal val order by lazy { intent.getParcelableExtra<InquiryOrder>("order")!! }

    /**
     * Response body of the detail request; only the two record fields are nullable, and
     * reportStatus and filepath fall back to 0 and an empty string when built without them.
     */
    data class InquiryOrderDetail(
        var birthday: String,
        var classify: String,
        var amount: String,
        var gender: String,
        var orderId: String,
        var orderStatus: String,
        var content: String,
        var record_id: String?,
        var hospital: String,
        var doctorName: String,
        var createTime: Long,
        var name: String,
        var record_createTime: String?,
        var department: String,
        var isDialogValid: String,
        var reportStatus: Int = 0,
        var filepath: String = ""
    )


    override fun getLayoutId(): Int = R.layout.activity_inquiry_order_detail


    override fun initBeforeSetView() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.colorNavigation)
            .init()
    }


    override fun initView(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.mBackBtn).click {
            finish()
        }
        findViewById<ImageView>(R.id.mAvaterIv).load(R.drawable.ic_avater_doctor, isCircle = true)
        findViewById<TextView>(R.id.mDoctorNameTv).text = order.doctorName
        findViewById<TextView>(R.id.mLevelTv).text = order.department

        findViewById<SuperLayout>(R.id.mRecordBtn).click {
            startActivity<InquiryDetailActivity>("id" to order.id, "doctor_id" to order.doctor_id)
        }


        // The requests run one after another: the first result is dropped, and on its success a
        // second fetch of the same order passes its result to the show-detail closure.
        getData {
            getData(InquiryOrderDetailActivityShowDetailClosure(this))
        }


    }

    private fun getAutoDetail(record_id: String) {
        Apis.getAutoReport(record_id)
            .bindToLifecycle(this)
            .subscribe(object : RxSubscriber<AutoReportData>(context, getLoading()) {
                override fun onSucc(t: AutoReportData) {

                    // Only a non-empty result containing ".pdf" opens the viewer, with the path
                    // appended to a fixed host prefix and the user's name defaulting to an empty
                    // string; any other result, or a failure, does nothing.
                    if (t.result.isNotEmpty() && t.result.contains(".pdf")) {
                        ReportPdfActivity.start(
                            this@InquiryOrderDetailActivity,
                            Apis.url("https://www.ecg-service.example:8091${t.result}"),
                            EcgApp.userInfo?.name ?: "",
                            t.createTime,
                            true
                        )
                    }
                }

                override fun onFail(code: Int, msg: String) {
                }

            })
    }


    /**
     * Parses as a JSON object or not: "{}" gives true, while "[1]" gives false because JSONObject
     * rejects arrays and every exception maps to false.
     */
    private fun isJson(str: String): Boolean {
        return try {
            JSONObject(str); true
        } catch (e: java.lang.Exception) {
            false
        }
    }


    /**
     * On success the parsed detail goes straight to method; on failure method is not called, and
     * the server message is shown before the activity finishes.
     */
    private fun getData(method: (InquiryOrderDetail) -> Unit) {
        Apis.getInquiryOrderDetail(order.id)
            .bindToLifecycle(this)
            .subscribe(object : RxSubscriber<InquiryOrderDetail>(context, getLoading()) {
                override fun onSucc(t: InquiryOrderDetail) {
                    method(t)
                }

                override fun onFail(code: Int, msg: String) {
                    toast(msg)
                    finish()
                }
            })
    }




}
