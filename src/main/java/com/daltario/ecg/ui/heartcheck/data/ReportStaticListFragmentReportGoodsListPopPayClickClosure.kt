/*
 * Pay button handler for the static-report popup. Once both a package and a payment type are
 * chosen, it creates the order and closes the popup.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.view.View

// 提交订单
internal class ReportStaticListFragmentReportGoodsListPopPayClickClosure(
    private val pop: ReportStaticListFragment.ReportGoodsListPop,
    private val fragment: ReportStaticListFragment
) : (View) -> Unit {
    override fun invoke(it: View) {
        // If either value is empty, the click does nothing and the popup stays open.
        if (pop.goodsId.isNotEmpty() && pop.payType.isNotEmpty()) {
            fragment.createOrder(pop.goodsId, pop.payType)
            pop.dismiss()
        }
    }
}
