/*
 * Handles the VIP path response by opening WebVipActivity at skipPath; requireContext throws if
 * the fragment is detached when it arrives.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.content.Context
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.vipPath
import com.daltario.ecg.ui.main.WebVipActivity

class ReportStaticListFragmentReportGoodsListPopGetVipPathClosure(
    private val fragment: ReportStaticListFragment,
    context: Context
) : RxSubscriber<vipPath>(context) {

    override fun onSucc(t: vipPath) {
        WebVipActivity.start(fragment.requireContext(), t.skipPath)
    }
}
