/*
 * Decides how a report is sent for doctor analysis once the server says whether the device is
 * charged. When devChargeOrNot is 0 and the fragment holds remaining analysis counts, the report
 * goes straight to applyReportToDoc. With no counts, it fetches the goods list and opens a
 * purchase popup instead. Any other value sends the report id directly with "3".
 */
package com.daltario.ecg.ui.heartcheck.data

import android.content.Context

import com.lxj.xpopup.XPopup
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.ChargeOrNo
import com.daltario.ecg.api.Goods
import com.daltario.ecg.api.GoodsListData
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.ReportData
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ui.getLoading

class ReportListFragmentApplyReportClosure(
    private val fragment: ReportListFragment,
    private val report: ReportData,
    context: Context
) : RxSubscriber<ChargeOrNo>(context) {
    override fun onSucc(t: ChargeOrNo) {
        if (t.devChargeOrNot == 0) {
            // listTimes is filled by the report-list subscriber, so this check depends on an
            // earlier successful getReportList.
            if (fragment.listTimes.size > 0) {
                fragment.applyReportToDoc(report)
            } else {
                Apis.getGoodsList().bindToLifecycle(fragment)
                    .subscribe(object : RxSubscriber<Goods>(
                        fragment.requireContext(),
                        fragment.requireActivity().getLoading()
                    ) {
                        override fun onSuccFullData(t: ApiResponse<Goods>) {
                            val list = arrayListOf<GoodsListData>()
                            // With three or more goods, each item is built with 104; with fewer,
                            // the one-argument constructor is used.
                            if (t.datas.size > 2) {
                                list += t.datas.map { GoodsListData(it, 104) }
                            } else {
                                list += t.datas.map { GoodsListData(it) }
                            }
                            XPopup.Builder(fragment.requireContext())
                                .asCustom(fragment.ReportGoodsListPop(list))
                                .show()
                        }
                    })
            }
        } else {
            fragment.sendReportToDoc(report.id, "3")
        }
    }
}
