/*
 * Handles the paged report list response and the counts that come with it. onSuccFullData feeds
 * the adapter and switches the state layout. onSucc copies price, type and counts onto the
 * fragment and rebuilds listTimes. onFinish stops the refresh indicator. onFail chooses the empty
 * or error view, or steps the page back.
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

class ReportStaticListFragmentGetReportListClosure(
    private val fragment: ReportStaticListFragment,
    context: Context

) : RxSubscriber<ReportData>(context) {
    override fun onSuccFullData(t: ApiResponse<ReportData>) {
        fragment.adapter.setMyData(t.datas, fragment.page, t.outputPage.totalPage)
        // An empty result shows the empty view only on page 1; an empty later page still shows the
        // content view.
        if (fragment.page == 1 && t.datas.size == 0) {
            fragment.stateLayout.showEmpty()
        } else {
            fragment.stateLayout.showContent()
            fragment.adapter.notifyDataSetChanged()
        }
    }

    override fun onSucc(t: ReportData) {
        fragment.totalTimes = t.totalTimes
        fragment.mGoodsPrice = t.goodsPrice
        fragment.goodsType = t.goodsType
        //先清空 listTime
        fragment.listTimes.clear()
        // Each count type is added only when positive, tagged "0", "1", "2" or "4". For example,
        // remainTimes 2 with every other count 0 leaves one entry, listTime(2, "0").
        if (t.remainTimes > 0) {
            //剩余次数 0 走该类
            fragment.listTimes.add(listTime(t.remainTimes, "0"))
        }

        if (t.staticMemberTimes > 0) {
            fragment.listTimes.add(listTime(t.staticMemberTimes, "1"))
        }
        if (t.staticMemberTimes4Month > 0) {
            fragment.listTimes.add(listTime(t.staticMemberTimes4Month, "2"))
        }

        if (t.drugstoreDynamicMemberTimes > 0) {
            fragment.listTimes.add(listTime(t.drugstoreDynamicMemberTimes, "4"))
        }


    }


    override fun onFinish() {
        fragment.view?.findViewById<CoolRefreshView>(R.id.mRefreshView)?.setRefreshing(false)
    }

    override fun onFail(code: Int, msg: String) {
        super.onFail(code, msg)
        // Code 1303 shows the empty view rather than an error. Otherwise a failed first page shows
        // the error view, while a failed later page decrements page and marks load-more as failed.
        if (code == 1303) {
            fragment.stateLayout.showEmpty()
        } else {
            if (fragment.page == 1)
                fragment.stateLayout.showError()
            else {
                fragment.page--
                fragment.adapter.loadMoreFail()
            }
        }
    }
}
