/*
 * Shows a paged, pull-to-refresh list of reports from Apis.getReportList and returns the tapped
 * report to the caller as the "report" extra with RESULT_OK. The shared `page` field drives every
 * request: initView sets it to 1, load-more raises it, and refresh and retry reset it. getData
 * reads `page` both to request data and to choose what to show. A first-page result or failure
 * switches stateLayout between empty, error and content. A later-page failure instead reports a
 * load-more failure.
 */
package com.daltario.ecg.ui.inquiry

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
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
import kotlinx.android.synthetic.main.activity_inquiry_report_list.*
import kotlinx.android.synthetic.main.item_inquiry_report_list_new.view.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ext.setMyData
import net.torberex.library.base.ui.BaseActivity
import java.util.Date

class InquiryReportListActivity:BaseActivity() {


    /**
     * Page to request next, starting at 1; onFail lowers it again after a failed load-more so the
     * next attempt asks for the same page.
     */
    var page = 1

    override fun getLayoutId(): Int  = R.layout.activity_inquiry_report_list

    override fun initView(savedInstanceState: Bundle?) {
        mListView.vertical()
        mListView.divider(Color.parseColor("#F5F5F5"),20)
        mListView.adapter = adapter
        // Return the picked report to the caller
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position)?.apply {
                val intent = Intent()
                intent.putExtra("report",this)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            // Raises the page before fetching, e.g. from 2 to 3; if that request fails, onFail
            // brings it back to 2.
            page ++
            getData()
        },mListView)
        mRefreshView.addOnPullListener(object :SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                // A pull-to-refresh restarts from the first page.
                page = 1
                getData()
            }
        })

        // First access to the lazy stateLayout here also wraps mRefreshView in it before the
        // loading view is shown.
        stateLayout.showLoading()
        page = 1
        getData()
    }


    fun getData() {
        Apis.getReportList(page).bindToLifecycle(this).subscribe(object :RxSubscriber<ReportData>(this){
            override fun onSuccFullData(t: ApiResponse<ReportData>) {
                // Hands the items, the current page and the server's total page count to
                // setMyData.
                adapter.setMyData(t.datas,page,t.outputPage.totalPage)
                // The empty screen is shown only when the first page has no items; an empty later
                // page keeps the content visible.
                if(page == 1 && t.datas.size == 0) stateLayout.showEmpty() else stateLayout.showContent()
            }

            override fun onFinish() {
                // Stops the refresh indicator once the request ends.
                mRefreshView.setRefreshing(false)
            }

            override fun onFail(code: Int, msg: String) {
                super.onFail(code, msg)
                // On page 1 the error screen with its retry is shown; on a later page the
                // increment is undone and the adapter's load-more is marked failed.
                if(page == 1) {
                    stateLayout.showError()
                } else {
                    page--
                    adapter.loadMoreFail()
                }
            }
        })
    }

    private val adapter  by lazy {
        object :BaseQuickAdapter<ReportData,BaseViewHolder>(R.layout.item_inquiry_report_list_new) {
            override fun convert(helper: BaseViewHolder, item: ReportData) {
                helper.itemView.run {
                    // fileCreateTime is taken as epoch milliseconds.
                    textTime.text = TimeUtils.date2String(Date(item.fileCreateTime))
                    textAllTime.text = item.long
                    // Status 4 with a non-empty file path gets the doctor label, status 2 or 3 the
                    // automatic label, anything else blank; e.g. status 4 with an empty path
                    // matches neither branch and gets blank text.
                    if(item.recordStatus == 4 && item.reportFilePath.isNotEmpty()) {
                        textPdfName.text = "医生分析报告"
                    } else if(item.recordStatus == 2 || item.recordStatus == 3) {
                        textPdfName.text = "自动分析报告"
                    } else textPdfName.text = ""
                }
            }
        }
    }

    private val stateLayout by lazy {
        // Retrying from the error screen reloads from page 1.
        StateLayout(this).config(emptyLayout = R.layout.loading_layout_empty, errorLayout = R.layout.loading_layout_error,onRetry = {
            page = 1
            getData()
        }).wrap(mRefreshView)
    }

}
