package com.daltario.ecg.ui.heartcheck.data

import android.app.Dialog
import android.graphics.Color
import android.os.Build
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
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.enums.PopupType
import com.lxj.xpopup.impl.ConfirmPopupView
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.GoodsListData
import com.daltario.ecg.api.listTime
import com.daltario.ecg.bean.ReportData
import com.daltario.ecg.ui.pop.CommonDialog
import com.daltario.ecg.ui.pop.SelectVipTimesDialog
import com.daltario.ecg.utils.UmengUtils
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.fragment_report_list.*
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.BaseFragment
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.ui.newLoading
import org.jetbrains.anko.support.v4.startActivity
import java.util.Date

/**
 * Shows the user's ECG reports page by page in a refreshable list and starts report previews,
 * automatic and doctor analysis requests, and purchase and payment calls; each network result is
 * handled by a separate subscriber class that receives this fragment.
 */
class ReportListFragment : BaseFragment() {

    companion object {
        fun instance(args: Bundle = Bundle()): ReportListFragment {
            val fragment = ReportListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds the confirm dialog opened by showTimsDialog, so isShowDialog can find and dismiss it
     * later.
     */
    var applyDialog: BasePopupView? = null

    /**
     * Page number sent by getReportList: every refresh path resets it to 1, and load-more raises
     * it by one before fetching.
     */
    var page = 1//默认第一页
    var mGoodsPrice: String = ""
    /**
     * Read by payReturn, so it must hold the order to confirm before that call.
     */
    var orderId: String = ""
    /**
     * Passed unchanged to SelectVipTimesDialog when more than one times entry exists.
     */
    var goodsType = ""
    /**
     * Remaining analysis times entries; applyReportToDoc checks its size to choose which dialog to
     * show.
     */
    val listTimes: MutableList<listTime> = ArrayList()
    /**
     * Quantity of the goods item chosen in ReportGoodsListPop, written both at popup setup and on
     * each goods click.
     */
    var goodsNum = 0//购买订单数量
    var totalTimes = 0//总次数

    override fun initView(view: View) {
        mListView.vertical()
        // Context.getColor(int) exists only from API 23 (M), so older devices take the
        // Resources.getColor path; both add a 10pt gap converted to pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mListView.divider(requireActivity().getColor(R.color.layoutBg), AdaptScreenUtils.pt2Px(10f))
        } else {
            mListView.divider(resources.getColor(R.color.layoutBg), AdaptScreenUtils.pt2Px(10f))
        }
        mListView.adapter = adapter

        // Local variable captured by the listener below, so one timestamp is shared by every child
        // button in every row.
        var mLastClickTime: Long = 0
        adapter.setOnItemChildClickListener { _, view, position ->
            val currentClickTime = System.currentTimeMillis()
            //进行点击事件后的逻辑操作
            if (currentClickTime - mLastClickTime > 1000) {
                mLastClickTime = currentClickTime
                when {
                    view.id == R.id.mApplyToDocBtn -> {
                        UmengUtils.onEvent(requireContext(), "8")

                        //申请检测报告
                        val report = adapter.getItem(position)
                        if (report != null) {
                            // Status 6 opens the PDF preview from the report's file path; any
                            // other status goes through applyReport instead.
                            if (report.recordStatus == 6) {
                                //打开报告预览
                                ReportPdfActivity.start(requireContext(), Apis.url("https://www.report-host.example:8091${report.reportFilePath}"), report.name, report.fileCreateTime, false, report.analyzeDiagnosis)
                            } else {
                                applyReport(report)
                            }

                        }
                    }
                    view.id == R.id.mGetAutoReportBtn -> {
                        UmengUtils.onEvent(requireContext(), "6")
                        //申请医生分析报告
                        val report = adapter.getItem(position)
                        if (report != null) {
                            // bindToLifecycle ties the request to this fragment's lifecycle; the
                            // subscriber gets the fragment, the report and a context.
                            Apis.getAutoReport(report.id).bindToLifecycle(this)
                                    .subscribe(ReportListFragmentAutoReportSubscriber(this, report, requireContext()))
                        }
                    }
                    // Passes the row item to ReportInfoActivity under the extra key "report".
                    view.id == R.id.mViewAutoReportBtn -> startActivity<ReportInfoActivity>("report" to adapter.getItem(position))
                    view.id == R.id.helTip -> {
                        val report = adapter.getItem(position)
                        if (report != null) {


                            // Null or empty advice only shows a toast; otherwise the advice text
                            // goes into a centered popup.
                            if (report.healthyAdvice == null || report.healthyAdvice.isEmpty()) {
                                //没有建议
                                toast("暂无建议")
                            } else {
                                val confirmPopupView = ConfirmPopupView(requireContext())
                                // The popup title comes from the host activity's title.
                                confirmPopupView.setTitleContent(requireActivity().title, report.healthyAdvice, null)
                                // The cancel text is blanked and the cancel button hidden, so only
                                // the confirm button remains.
                                confirmPopupView.setCancelText("")
                                confirmPopupView.setConfirmText("确定")
                                confirmPopupView.hideCancelBtn()
                                XPopup.Builder(requireContext())
                                        .popupType(PopupType.Center)
                                        .asCustom(confirmPopupView)
                                        .show()
                            }

                        }
                    }
                }
            }
        }

        // Load-more raises the page before fetching, e.g. from page 1 it requests page 2.
        adapter.setOnLoadMoreListener({
            page++
            getReportList()
        }, mListView)

        mRefreshView.addOnPullListener(object : SimpleOnPullListener() {

            override fun onRefreshing(refreshView: CoolRefreshView?) {
                // A pull refresh goes back to the first page.
                page = 1
                getReportList()
            }
        })
        // The first access to the lazy stateLayout wraps mRefreshView, then shows the loading view
        // before the first page is requested.
        stateLayout.showLoading()
        page = 1
        getReportList()
    }

    /**
     * Lazy, so the wrapping happens only once and only after the view exists; retries go to
     * ReportListFragmentRetryClosure.
     */
    internal val stateLayout: StateLayout by lazy {
        StateLayout(requireContext())
                .config(
                        errorLayout = R.layout.loading_layout_error,
                        emptyLayout = R.layout.loading_layout_empty,
                        onRetry = ReportListFragmentRetryClosure(this)
                )
                .wrap(mRefreshView)
    }


    /**
     * 申请报告
     *
     * @param report
     */
    fun applyReport(report: ReportData) {
        // Sends the device MAC, a fixed "0" and the file creation time, read as epoch milliseconds
        // and formatted with TimeUtils' default pattern.
        Apis.devChargeOrNo(report.MAC, "0", TimeUtils.date2String(Date(report.fileCreateTime))).bindToLifecycle(this)
                .subscribe(ReportListFragmentApplyReportClosure(this, report, requireContext()))
    }

    /**
     * 支付成功回调
     *
     */
    fun payReturn() {
        // Confirms payment for the order held in orderId.
        Apis.payReturn(orderId).bindToLifecycle(this)
                .subscribe(ReportListFragmentPayReturnClosure(this, requireContext()))
    }

    /**
     * Lazy and created once; the cast needs the host activity to be a BaseActivity, otherwise the
     * first access throws ClassCastException.
     */
    internal val loadingDialog: Dialog by lazy {
        (requireActivity() as BaseActivity).newLoading("正在查询支付状态")
    }


    /**
     * Returns true only if an open applyDialog was dismissed, so a caller can tell whether a
     * dialog was closed.
     */
    fun isShowDialog(): Boolean {
        if (applyDialog != null && applyDialog!!.isShow) {
            applyDialog?.dismiss()
            return true
        }
        return false
    }

    /**
     * 申请心电分析报告
     */
    internal fun applyReportToDoc(report: ReportData) {
        // With exactly one times entry, the user confirms that entry directly; with zero or
        // several, SelectVipTimesDialog lets them pick, and the chosen type is sent as a string.
        if (listTimes.size == 1) {
            val listTime = listTimes[0]
            showTimsDialog(listTime.times, report, listTime.type)
        } else {
            XPopup.Builder(requireContext())
                    .asCustom(SelectVipTimesDialog(requireContext(), goodsType, listTimes, "动态") { type ->

                        sendReportToDoc(report.id, type.toString())
                    })
                    .show()
        }
    }

    private fun showTimsDialog(times: Int, report: ReportData, type: String) {
        // Message text built from the remaining count, e.g. times = 3 puts 3 into the sentence and
        // notes that one use will be deducted.
        val content = "医生分析报告次数剩余" + times + "次,本次申请将扣除1次。"
        applyDialog = XPopup.Builder(requireContext())
                .asCustom(CommonDialog.create(requireContext(), content, "放弃使用", "确认使用",
                        {
                            // Confirming sends the report with the entry's type; the other button
                            // adds no action here.
                            sendReportToDoc(report.id, type)
                        }
                ))
                .show()
    }

    /**
     * 申请分析
     *
     */
    internal fun sendReportToDoc(id: String, type: String) {
        // The loading dialog is created here and handed to the subscriber along with the fragment.
        Apis.sendReportToDoc(id, type).bindToLifecycle(this)
                .subscribe(ReportListFragmentSendReportToDocClosure(this, requireContext(), requireActivity().getLoading("正在发送..")))
    }

    /**
     * Public entry point that reloads the list from page 1.
     */
    fun refresh() {
        page = 1
        getReportList()
    }


    /**
     * 获取数据
     *
     */
    internal fun getReportList() {
        // The subscriber receives the fragment and can read page to decide how to apply the
        // result.
        Apis.getReportList(page).bindToLifecycle(this)
                .subscribe(ReportListFragmentGetReportListClosure(this, requireContext()))

    }


    internal val adapter: ReportListFragmentReportAdapter by lazy {
        ReportListFragmentReportAdapter(this)
    }


    /**
     * Inner class so its selection handlers can write the fragment's goodsNum; built on the host
     * activity as a bottom popup.
     */
    inner class ReportGoodsListPop(val data: List<GoodsListData>) : BottomPopupView(requireActivity()) {
        private val goodsAdapter by lazy(ReportListFragmentReportGoodsListPopGoodsAdapterClosure(this))

        private val payAdapter by lazy(ReportListFragmentReportGoodsListPopPayAdapterClosure(this))
        /**
         * Goods id of the current selection, set from the first item at setup and changed by goods
         * clicks.
         */
        internal var goodsId: String = ""
        /**
         * Label of the chosen payment option, taken straight from payData.
         */
        internal var payType: String = ""

        private lateinit var mGoodsList: RecyclerView
        private lateinit var mPayList: RecyclerView

        /**
         * The two payment labels shown by payAdapter.
         */
        val payData: List<String> = mutableListOf("微信支付", "支付宝支付")


        override fun doAfterShow() {
            super.doAfterShow()
        }

        override fun initPopupContent() {
            super.initPopupContent()
            // Selects the first goods item by default, so data must hold at least one item; an
            // empty list throws IndexOutOfBoundsException here.
            goodsId = data[0].goods.goodsId
            goodsNum = data[0].goods.number
            payType = "微信支付"
            val mRuleTv = findViewById<TextView>(R.id.mRuleTv)
            // Builds the agreement line: grey lead text, a clickable link span in ARGB 0xFF637BB7,
            // then the closing bracket.
            mRuleTv.appendColorSpan("开通即同意《", Color.LTGRAY)
                    .appendClickSpan("示例健康服务协议", 0xFF637BB7.toInt(), callback = ReportListFragmentReportGoodsListPopRuleClickClosure(this@ReportListFragment))
                    .append("》")
            mGoodsList = findViewById(R.id.mGoodsList)
            // Horizontal goods list with a 15pt transparent gap between items.
            mGoodsList.horizontal()
                    .divider(0, AdaptScreenUtils.pt2Px(15f))
                    .adapter = goodsAdapter


            mPayList = findViewById(R.id.mPayList)
            mPayList.vertical()
                    .adapter = payAdapter

            // The loop finds the clicked index and stores that item's id and quantity, which
            // matches reading data[position]; the full redraw lets the adapter show the new
            // selection.
            goodsAdapter.setOnItemClickListener { adapter, view, position ->
                goodsAdapter.data.forEachIndexed { index, goodsListData ->
                    if (index == position) {
                        goodsId = goodsListData.goods.goodsId
                        goodsNum = goodsListData.goods.number
                        goodsAdapter.notifyDataSetChanged()
                    }
                }
            }
            // Same pattern for payment: the clicked label becomes payType and the list is redrawn.
            payAdapter.setOnItemClickListener { adapter, view, position ->
                payAdapter.data.forEachIndexed { index, s ->
                    if (index == position) {
                        payType = s
                        payAdapter.notifyDataSetChanged()
                    }
                }
            }

            // The buy-VIP image and the pay button each get their own click handler; the pay
            // handler also receives the fragment.
            findViewById<ImageView>(R.id.imgBuyVip).click(ReportListFragmentReportGoodsListPopBuyVipClickClosure(this))
            findViewById<TextView>(R.id.mBtnPay).click(ReportListFragmentReportGoodsListPopPayClickClosure(this, this@ReportListFragment))
        }


        /**
         * Fetches the VIP path, bound to the fragment's lifecycle rather than the popup's.
         */
        internal fun getVipPath() {
            Apis.getVipPath().bindToLifecycle(this@ReportListFragment)
                    .subscribe(ReportListFragmentReportGoodsListPopGetVipPathClosure(this@ReportListFragment, requireContext()))
        }

        override fun getImplLayoutId(): Int {
            return R.layout.pop_report_goods
        }
    }

    /**
     * Creates an order for the chosen goods; payType and a loading dialog are handed to the
     * subscriber with the host activity.
     */
    internal fun createOrder(goodsId: String, payType: String) {
        Apis.createOrder(goodsId).bindToLifecycle(this)
                .subscribe(ReportListFragmentCreateOrderClosure(this, payType, requireActivity(), requireActivity().getLoading("正在创建订单")))
    }

    /**
     * Starts WeChat payment for the given order, showing a loading dialog while the request runs.
     */
    internal fun wxpay(orderId: String) {
        Apis.wxpay(orderId).bindToLifecycle(this)
                .subscribe(ReportListFragmentWxpayClosure(this, requireActivity(), requireActivity().getLoading("微信支付..")))
    }

    /**
     * Starts Alipay payment for the given order, with its own loading dialog.
     */
    internal fun alipay(orderId: String) {
        Apis.alipay(orderId).bindToLifecycle(this)
                .subscribe(ReportListFragmentAlipayClosure(this, requireActivity(), requireActivity().getLoading("支付宝支付..")))
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_report_list
    }
}
