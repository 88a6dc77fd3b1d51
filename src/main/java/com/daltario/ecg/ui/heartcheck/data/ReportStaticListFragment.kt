/*
 * Shows the user's static ECG reports as a paged list and lets the user open report PDFs, apply
 * for a physician analysis and buy analysis packages. Every server call goes through Apis, is
 * bound to this fragment's lifecycle and hands its result to a separate closure class, most of
 * which receive this fragment. So page, orderId, goodsType, listTimes and goodsNum are state
 * shared with those closures. Paging runs through page: initView, refresh and pull-to-refresh set
 * it to 1, load-more adds 1, and getReportList always requests the current value. Buying runs from
 * the inner goods popup through createOrder to wxpay or alipay, and payReturn asks the server
 * about orderId.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.lxj.androidktx.core.appendClickSpan
import com.lxj.androidktx.core.appendColorSpan
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.horizontal
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.GoodsListData
import com.daltario.ecg.api.listTime
import com.daltario.ecg.bean.ReportData
import com.daltario.ecg.ui.pop.CommonDialog
import com.daltario.ecg.ui.pop.SelectVipTimesDialog
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.fragment_report_list.*
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.BaseFragment
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.ui.newLoading
import java.util.Date

/**
 * 静态报告列表（ReportListFragment 的静态心电版本）
 */
class ReportStaticListFragment : BaseFragment() {

    companion object {
        fun instance(args: Bundle = Bundle()): ReportStaticListFragment {
            val fragment = ReportStaticListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Only the single-package confirm popup in applyReportToDoc is stored here, and isShowDialog
     * looks at nothing else.
     */
    var applyDialog: BasePopupView? = null

    var page = 1//默认第一页
    var mGoodsPrice: String = ""
    var orderId: String = ""
    var goodsType = ""
    val listTimes: MutableList<listTime> = ArrayList()
    var goodsNum = 0//购买订单数量
    var totalTimes = 0//总次数

    override fun initView(view: View) {
        mListView.vertical()
            .divider(requireActivity().getColor(R.color.layoutBg), AdaptScreenUtils.pt2Px(10f))
        mListView.adapter = adapter

        adapter.setOnItemChildClickListener { _, view, position ->
            val report = adapter.getItem(position) ?: return@setOnItemChildClickListener
            // The three child buttons share this listener: the auto-report button opens the auto
            // report with auto = true, the hint opens the waveform PDF, and the apply button
            // depends on recordStatus.
            when (view.id) {
                R.id.mGetAutoReportBtn -> openPdf(report.autoreport_path, report, true)
                R.id.helTip -> openPdf(report.heartWavePdfPath, report, false)
                R.id.mApplyToDocBtn -> {
                    // Status 6 opens the finished report file; every other status starts an
                    // application through applyReport.
                    if (report.recordStatus == 6) {
                        openPdf(report.reportFilePath, report, false)
                    } else {
                        applyReport(report, position)
                    }
                }
            }
        }

        // Load-more raises page before fetching, for example from 1 to 2 after the first screen.
        adapter.setOnLoadMoreListener({
            page++
            getReportList()
        }, mListView)

        mRefreshView.addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                page = 1
                getReportList()
            }
        })
        // The first access to stateLayout builds it and wraps mRefreshView, so this call has to
        // come after the views exist, as it does here.
        stateLayout.showLoading()
        page = 1
        getReportList()
    }

    internal val stateLayout: StateLayout by lazy {
        StateLayout(requireContext())
            .config(
                errorLayout = R.layout.loading_layout_error,
                emptyLayout = R.layout.loading_layout_empty,
                onRetry = ReportStaticListFragmentRetryClosure(this)
            )
            .wrap(mRefreshView)
    }

    private fun openPdf(path: String, report: ReportData, auto: Boolean) {
        // The full URL is the report host plus the relative path taken from the report; only the
        // auto-report button passes auto = true.
        ReportPdfActivity.start(requireContext(), Apis.url("https://reports.example:8091") + path, report.name, report.fileCreateTime, auto)
    }

    /**
     * 申请报告
     */
    fun applyReport(report: ReportData, position: Int) {
        // Sends the device MAC, the literal "1" and the file's creation time, turned from epoch
        // millis into TimeUtils' default date text; the closure also gets report and position to
        // carry on.
        Apis.devChargeOrNo(report.MAC, "1", TimeUtils.date2String(Date(report.fileCreateTime))).bindToLifecycle(this)
            .subscribe(ReportStaticListFragmentApplyReportClosure(this, report, position, requireContext()))
    }

    /**
     * 支付成功回调
     */
    fun payReturn() {
        // Reads the orderId field, not a parameter, so the field must already hold the order being
        // checked.
        Apis.payReturn(orderId).bindToLifecycle(this)
            .subscribe(ReportStaticListFragmentPayReturnClosure(this, requireContext()))
    }

    /**
     * Built on first use; the cast requires the hosting activity to be a BaseActivity.
     */
    internal val loadingDialog: Dialog by lazy {
        (requireActivity() as BaseActivity).newLoading("正在查询支付状态")
    }

    fun isShowDialog(): Boolean {
        // Dismisses the stored popup only when it is showing and returns whether it did so.
        if (applyDialog != null && applyDialog!!.isShow) {
            applyDialog?.dismiss()
            return true
        }
        return false
    }

    /**
     * 申请医师分析
     */
    internal fun applyReportToDoc(report: ReportData, position: Int) {
        // With exactly one package entry, a confirm popup shows that entry's remaining count (for
        // example 3) and sends its type. Zero entries or several entries take the picker branch.
        if (listTimes.size == 1) {
            val content = "医师分析报告次数剩余" + listTimes[0].times + "次,本次申请将扣除1次。"
            applyDialog = XPopup.Builder(requireContext())
                .asCustom(CommonDialog.create(requireContext(), content, "放弃使用", "确认使用", {
                    sendReportStaticToDoc(report.static_record_id, listTimes[0].type)
                }))
                .show()
        } else {
            // The picker popup is not kept in applyDialog, so isShowDialog cannot close it; the
            // chosen type is turned into text before sending.
            XPopup.Builder(requireContext())
                .asCustom(SelectVipTimesDialog(requireContext(), goodsType, listTimes, "静态") { type ->
                    sendReportStaticToDoc(report.static_record_id, type.toString())
                })
                .show()
        }
    }

    internal fun sendReportStaticToDoc(id: String, type: String) {
        // The loading dialog is created before the request and handed to the closure together with
        // this fragment.
        Apis.sendReportStaticToDoc(id, type).bindToLifecycle(this)
            .subscribe(ReportStaticListFragmentSendReportStaticToDocClosure(this, requireContext(), requireActivity().getLoading("正在发送..")))
    }

    fun refresh() {
        page = 1
        getReportList()
    }

    internal fun getReportList() {
        Apis.getReportStaticList(page).bindToLifecycle(this)
            .subscribe(ReportStaticListFragmentGetReportListClosure(this, requireContext()))
    }

    internal val adapter: ReportStaticListFragmentReportAdapter by lazy {
        ReportStaticListFragmentReportAdapter(this)
    }

    /**
     * As an inner class, the popup writes the fragment's goodsNum directly, while goodsId and
     * payType stay in the popup.
     */
    inner class ReportGoodsListPop(val data: List<GoodsListData>) : BottomPopupView(requireActivity()) {
        private val goodsAdapter by lazy(ReportStaticListFragmentReportGoodsListPopGoodsAdapterClosure(this))
        private val payAdapter by lazy(ReportStaticListFragmentReportGoodsListPopPayAdapterClosure(this))
        internal var goodsId: String = ""
        internal var payType: String = ""

        val payData: List<String> = mutableListOf("微信支付", "支付宝支付")

        override fun initPopupContent() {
            super.initPopupContent()
            // Preselects the first package and the first entry of payData; data must not be empty,
            // because index 0 is read without a check.
            goodsId = data[0].goods.goodsId
            goodsNum = data[0].goods.number
            payType = "微信支付"
            findViewById<TextView>(R.id.mRuleTv).appendColorSpan("开通即同意《", Color.LTGRAY)
                .appendClickSpan("示例健康服务协议", 0xFF637BB7.toInt(), callback = ReportStaticListFragmentReportGoodsListPopRuleClickClosure(this@ReportStaticListFragment))
                .append("》")
            findViewById<RecyclerView>(R.id.mGoodsList).horizontal()
                .divider(0, AdaptScreenUtils.pt2Px(15f))
                .adapter = goodsAdapter
            findViewById<RecyclerView>(R.id.mPayList).vertical()
                .adapter = payAdapter

            goodsAdapter.setOnItemClickListener { _, _, position ->
                goodsId = goodsAdapter.data[position].goods.goodsId
                goodsNum = goodsAdapter.data[position].goods.number
                // Refreshes every row once the selection changes; the payment list does the same.
                goodsAdapter.notifyDataSetChanged()
            }
            payAdapter.setOnItemClickListener { _, _, position ->
                payType = payAdapter.data[position]
                payAdapter.notifyDataSetChanged()
            }

            findViewById<ImageView>(R.id.imgBuyVip).click(ReportStaticListFragmentReportGoodsListPopBuyVipClickClosure(this))
            findViewById<TextView>(R.id.mBtnPay).click(ReportStaticListFragmentReportGoodsListPopPayClickClosure(this, this@ReportStaticListFragment))
        }

        internal fun getVipPath() {
            Apis.getVipPath().bindToLifecycle(this@ReportStaticListFragment)
                .subscribe(ReportStaticListFragmentReportGoodsListPopGetVipPathClosure(this@ReportStaticListFragment, requireContext()))
        }

        override fun getImplLayoutId(): Int {
            return R.layout.pop_report_goods
        }
    }

    internal fun createOrder(goodsId: String, payType: String) {
        // payType goes to the closure along with the new order; wxpay and alipay each take the
        // order id as a parameter.
        Apis.createOrder(goodsId).bindToLifecycle(this)
            .subscribe(ReportStaticListFragmentCreateOrderClosure(this, payType, requireActivity(), requireActivity().getLoading("正在创建订单")))
    }

    internal fun wxpay(orderId: String) {
        Apis.wxpay(orderId).bindToLifecycle(this)
            .subscribe(ReportStaticListFragmentWxpayClosure(this, requireActivity(), requireActivity().getLoading("微信支付..")))
    }

    internal fun alipay(orderId: String) {
        Apis.alipay(orderId).bindToLifecycle(this)
            .subscribe(ReportStaticListFragmentAlipayClosure(this, requireActivity(), requireActivity().getLoading("支付宝支付..")))
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_report_list
    }
}
