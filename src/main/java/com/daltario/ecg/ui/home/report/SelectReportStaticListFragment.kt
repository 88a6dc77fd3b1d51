/*
 * Shows a paged, pull-to-refresh list of ECG reports and returns the tapped report to the calling
 * activity. The `page` counter drives every request. `initView` loads page 1. Pull-to-refresh and
 * the error-layout retry both reset it to 1, load-more increments it, and a failed later page
 * rolls it back. `getReportList` sends each response to the adapter and switches the `StateLayout`
 * between content, empty and error views.
 */
package com.daltario.ecg.ui.home.report

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.ReportData
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ext.setMyData
import net.torberex.library.base.ui.BaseFragment
import java.util.Date

class SelectReportStaticListFragment : BaseFragment() {

    companion object{
        /**
         * Stores the given bundle as the fragment arguments; when none is given, an empty bundle
         * is used.
         */
        fun instance(args: Bundle = Bundle()): SelectReportStaticListFragment {
            val fragment =  SelectReportStaticListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * One-based page number for the next request. It is changed before `getReportList` is called,
     * so the request always uses the current value.
     */
    var page: Int = 1

    /**
     * Lazily wraps `mRefreshView`. It must first be used after the view exists, because `view` is
     * read only at that moment; `initView` first uses it through `showLoading`. The retry action
     * reloads from page 1.
     */
    val stateLayout by lazy {
        requireContext().let {
            StateLayout(it).config(
                emptyLayout = R.layout.loading_layout_empty,
                errorLayout = R.layout.loading_layout_error,
                onRetry = {
                    page = 1
                    getReportList()
                }
            ).wrap(view?.findViewById<View>(R.id.mRefreshView))
        }
    }

    val adapter: BaseQuickAdapter<ReportData, BaseViewHolder> by lazy {
        object : BaseQuickAdapter<ReportData, BaseViewHolder>(R.layout.item_inquiry_report_list_new) {
            override fun convert(helper: BaseViewHolder, item: ReportData) {
                helper.itemView.apply {
                    // `fileCreateTime` is used as epoch milliseconds.
                    findViewById<TextView>(R.id.textTime).text = TimeUtils.date2String(Date(item.fileCreateTime))
                    findViewById<TextView>(R.id.textAllTime).text = "检测时长    ${item.long}"

                    // Status 5 shows the automatic-analysis-failed label. Status 6 shows the
                    // doctor report with the name when `reportFilePath` is non-empty, or a
                    // data-error label when it is empty. Any other status shows the automatic
                    // report with the name.
                    when(item.recordStatus){
                        5 ->{ //数据异常
                            item.apply {
                                findViewById<TextView>(R.id.textPdfName).text = "自动分析失败"
                            }
                        }
                        6 ->{ //分析完成
                            item.apply {
                                if (item.reportFilePath.isNotEmpty()) {
                                    findViewById<TextView>(R.id.textPdfName).text = "医生分析报告(${item.name})"
                                } else { //暂无报告
                                    findViewById<TextView>(R.id.textPdfName).text = "医生分析报告(数据异常)"
                                }
                            }
                        }
                            else ->{
                            findViewById<TextView>(R.id.textPdfName).text = "自动分析报告(${item.name})"
                        }
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_report_list

    override fun initView(view: View) {

        requireView().findViewById<RecyclerView>(R.id.mListView).vertical()
        requireView().findViewById<RecyclerView>(R.id.mListView).divider(requireActivity().getColor(R.color.layoutBg),
            AdaptScreenUtils.pt2Px(10f))
        requireView().findViewById<RecyclerView>(R.id.mListView).adapter = adapter//添加适配器
        // Advances `page` before fetching, so `onFail` must undo it when the load fails.
        adapter.setOnLoadMoreListener(
            {
                page++
                getReportList()
            }, requireView().findViewById<RecyclerView>(R.id.mListView)
        )

        requireView().findViewById<CoolRefreshView>(R.id.mRefreshView).addOnPullListener(object : SimpleOnPullListener() {
            //刷新监听
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                page = 1
                getReportList()
            }
        })

        // Shows the loading view before the first request, which sets the first page.
        stateLayout.showLoading()
        page = 1
        getReportList()

        // Returns the report with `isStatic` set to true as a `RESULT_OK` result and closes the
        // host activity.
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position)?.let { report ->
                val intent = Intent().apply {
                    putExtra("report", report)
                    putExtra("isStatic", true)
                }
                activity?.setResult(RESULT_OK, intent)
                activity?.finish()
            }
        }
    }

    /**
     * 获取报告列表
     */
    fun getReportList() {
        Apis.getReportStaticList(page).bindToLifecycle(this).subscribe(object : RxSubscriber<ReportData>(requireContext()) {
            override fun onSuccFullData(t: ApiResponse<ReportData>) {
                // Passes the current page and the server's total page count along with the rows.
                adapter.setMyData(t.datas, page, t.outputPage.totalPage)
                // The empty view appears only when page 1 has no rows. An empty later page leaves
                // the existing list visible.
                if (page == 1 && t.datas.size == 0) {
                    stateLayout.showEmpty()
                }
                else {
                    stateLayout.showContent()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onFinish() {
                // Runs after the request ends, so the refresh spinner stops whether the call
                // succeeded or failed.
                requireView().findViewById<CoolRefreshView>(R.id.mRefreshView).isRefreshing = false//结束刷新
            }

            override fun onFail(code: Int, msg: String) {
                super.onFail(code, msg)
                // Code 1303 shows the empty view for any page, and `page` is not rolled back.
                if (code == 1303){
                    stateLayout.showEmpty()
                } else {
                    // A failure on page 1 shows the retryable error view. A failure on page 3, for
                    // example, sets `page` back to 2, so the next load-more asks for page 3 again.
                    if (page == 1)
                        stateLayout.showError()
                    else {
                        page--
                        adapter.loadMoreFail()
                    }
                }
            }
        })
    }
}
