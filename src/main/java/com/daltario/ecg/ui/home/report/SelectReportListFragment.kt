/*
 * Shows a paged list of the user's dynamic ECG reports and returns the tapped one to the calling
 * activity as a result. initView sets up click, load-more and pull-to-refresh handlers, shows the
 * loading view and requests page 1. Every load goes through getReportList, which reads the shared
 * page field. Refresh and retry reset page to 1, load-more increments it before the call, and a
 * failed load-more decrements it again. Each response picks the empty, error or content view of
 * stateLayout.
 */
package com.daltario.ecg.ui.home.report

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.ReportData
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.fragment_report_list.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ext.setMyData
import net.torberex.library.base.ui.BaseFragment
import java.util.Date

/**
 * 动态心电报告选择列表
 */
class SelectReportListFragment : BaseFragment() {

    //页码
    var page = 1

    //加载状态页
    internal val stateLayout by lazy {
        // Created lazily on first use in initView, because wrapping needs mRefreshView from the
        // inflated layout.
        StateLayout(requireContext())
            .config(
                errorLayout = R.layout.loading_layout_error,
                emptyLayout = R.layout.loading_layout_empty,
                onRetry = {
                    page = 1
                    getReportList()//重试加载
                })
            .wrap(mRefreshView)
    }

    //报告adapter
    private val adapter by lazy {
        object : BaseQuickAdapter<ReportData, BaseViewHolder>(R.layout.item_inquiry_report_list_new) {
            override fun convert(helper: BaseViewHolder, item: ReportData) {
                helper.itemView.run {
                    // fileCreateTime is read as epoch milliseconds by Date.
                    findViewById<TextView>(R.id.textTime).text = TimeUtils.date2String(Date(item.fileCreateTime))
                    findViewById<TextView>(R.id.textAllTime).text = "检测时长    ${item.long}"
                    when (item.recordStatus) {
                        6 -> {//医生分析
                            // A doctor-analysed report with no file path is labelled abnormal; the
                            // click handler rejects the same case.
                            if (item.reportFilePath.isEmpty()) {
                                //数据异常
                                findViewById<TextView>(R.id.textPdfName).text = "医生分析报告(数据异常)"
                            } else {
                                findViewById<TextView>(R.id.textPdfName).text = "医生分析报告(${item.name})"
                            }
                        }
                        5 -> {//自动分析失败
                            findViewById<TextView>(R.id.textPdfName).text = "自动分析失败"
                        }
                        else -> {//自动分析
                            findViewById<TextView>(R.id.textPdfName).text = "自动分析报告(${item.name})"
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Arguments default to an empty Bundle.
         */
        fun instance(args: Bundle = Bundle()): SelectReportListFragment {
            val fragment = SelectReportListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_report_list
    }

    override fun initView(view: View) {
        //设置recyclerview样式
        mListView.vertical().divider(requireActivity().getColor(R.color.layoutBg), AdaptScreenUtils.pt2Px(10f))
        mListView.adapter = adapter
        //添加条目点击事件
        adapter.setOnItemClickListener { _, view, position ->
            adapter.getItem(position)?.run {
                // These are the same two cases the row label marks as abnormal: status 6 with no
                // file path, and status 5. They only show a toast and keep this screen open.
                if (this.recordStatus == 6 && this.reportFilePath.isEmpty()) {
                    //动态报告。数据异常
                    toast("该数据异常，请选择其他报告")
                    return@run
                }
                if (this.recordStatus == 5) {
                    //动态报告。数据异常
                    toast("该数据异常，请选择其他报告")
                    return@run
                }
                val intent = Intent()
                // putExtra accepts the ReportData only if it is Parcelable or Serializable.
                intent.putExtra("report", this)
                // The activity that started this screen receives the report with RESULT_OK, and
                // this screen then closes.
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()
            }
        }
        adapter.setOnLoadMoreListener({
            // page is raised before the request; onFail rolls it back if this page fails.
            page++
            getReportList()
        }, mListView)
        //刷新监听
        mRefreshView.addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                page = 1
                getReportList()
            }
        })
        stateLayout.showLoading()
        page = 1
        getReportList()
    }

    /**
     * 获取报告列表
     */
    internal fun getReportList() {
        // The subscription is bound to the fragment lifecycle, so its callbacks stop once the
        // fragment is destroyed.
        Apis.getReportList(page).bindToLifecycle(this).subscribe(object : RxSubscriber<ReportData>(requireContext()) {
            override fun onSuccFullData(t: ApiResponse<ReportData>) {
                adapter.setMyData(t.datas, page, t.outputPage.totalPage)
                // The empty view appears only when page 1 returns nothing; an empty later page
                // keeps the rows already loaded.
                if (page == 1 && t.datas.size == 0) {
                    stateLayout.showEmpty()
                } else {
                    stateLayout.showContent()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onFinish() {
                // Stops the pull-to-refresh spinner when the request finishes.
                mRefreshView.setRefreshing(false)
            }

            override fun onFail(code: Int, msg: String) {
                super.onFail(code, msg)
                // This code shows the empty view whatever the page, and page is not rolled back.
                if (code == 1303) {
                    stateLayout.showEmpty()//暂无数据
                } else {
                    // A first-page failure swaps in the error view, whose retry restarts at page
                    // 1. A later failure keeps the loaded rows and decrements page, so the next
                    // load-more asks for the same page again.
                    if (page == 1) {
                        stateLayout.showError()
                    } else {
                        page--
                        adapter.loadMoreFail()
                    }
                }
            }
        })
    }

}
