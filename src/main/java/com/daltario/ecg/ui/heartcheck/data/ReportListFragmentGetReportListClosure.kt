/*
 * Subscriber for the paged report list that also refreshes the fragment's purchase state.
 * onSuccFullData feeds the page into the adapter and switches the state layout. onSucc copies
 * totals and price and rebuilds listTimes, and onFinish stops the refresh spinner.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.content.Context

import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.listTime
import com.daltario.ecg.bean.ReportData

import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ext.setMyData

class ReportListFragmentGetReportListClosure(
    private val fragment: ReportListFragment,
    context: Context
) : RxSubscriber<ReportData>(context) {

    override fun onSuccFullData(t: ApiResponse<ReportData>) {
        fragment.adapter.setMyData(t.datas, fragment.page, t.outputPage.totalPage)
        // The empty state shows only when the first page has no rows; an empty later page still
        // shows content.
        if (fragment.page == 1 && t.datas.size == 0) {
            fragment.stateLayout.showEmpty()
        } else {
            fragment.stateLayout.showContent()
            fragment.adapter.notifyDataSetChanged()
        }
    }

    override fun onSucc(t: ReportData) {
        fragment.totalTimes = t.totalTimes
        fragment.goodsType = t.goodsType
        fragment.mGoodsPrice = t.goodsPrice
        // Cleared first so each response replaces the counts instead of appending duplicates; a
        // zero or negative count adds no entry.
        fragment.listTimes.clear()
        if (t.remainTimes > 0) {
            fragment.listTimes.add(listTime(t.remainTimes, "0"))
        }
        if (t.dynamicMemberTimes > 0) {
            fragment.listTimes.add(listTime(t.dynamicMemberTimes, "1"))
        }
        if (t.dynamicMemberTimes4Month > 0) {
            fragment.listTimes.add(listTime(t.dynamicMemberTimes4Month, "2"))
        }
        if (t.drugstoreDynamicMemberTimes > 0) {
            fragment.listTimes.add(listTime(t.drugstoreDynamicMemberTimes, "4"))
        }
    }

    override fun onFinish() {
        // view is null once the fragment's view is gone, and the safe calls then skip the reset.
        fragment.view?.findViewById<CoolRefreshView>(R.id.mRefreshView)?.setRefreshing(false)
    }

    override fun onFail(code: Int, msg: String) {
        // Code 1303 shows the empty state and skips super.onFail.
        if (code == 1303) {
            fragment.stateLayout.showEmpty()
        } else {
            super.onFail(code, msg)
            if (fragment.page == 1) {
                fragment.stateLayout.showError()
            } else {
                // Moves page back by one, so a failed page 3 leaves page at 2.
                fragment.page--
                fragment.adapter.loadMoreFail()
            }
        }
    }
}
