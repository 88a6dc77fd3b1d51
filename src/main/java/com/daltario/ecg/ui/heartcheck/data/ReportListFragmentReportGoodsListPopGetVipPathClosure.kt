/*
 * Handles the VIP purchase-path request by opening WebVipActivity at the returned skipPath with
 * the fragment's context. Failures get RxSubscriber's default handling.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.content.Context
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.vipPath
import com.daltario.ecg.ui.main.WebVipActivity

/**
 * 套餐权益购买路径回调
 */
class ReportListFragmentReportGoodsListPopGetVipPathClosure(private val fragment: ReportListFragment, context: Context) : RxSubscriber<vipPath>(context) {
    override fun onSucc(t: vipPath) {
        //打开网页
        WebVipActivity.start(fragment.requireContext(), t.skipPath)
    }
}
