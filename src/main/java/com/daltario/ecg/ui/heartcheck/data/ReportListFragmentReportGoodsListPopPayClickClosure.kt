/*
 * Buy-button click: when both a goods id and a pay type are set, it asks the fragment to create
 * the order and closes the popup; otherwise the tap does nothing.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.view.View

/**
 * 购买按钮
 */
class ReportListFragmentReportGoodsListPopPayClickClosure(private val pop: ReportListFragment.ReportGoodsListPop, private val fragment: ReportListFragment) : (View) -> Unit {
    override fun invoke(it: View) {
        //如果选择了商品和支付方式，开始创建订单
        if (pop.goodsId.isNotEmpty() && pop.payType.isNotEmpty()) {
            fragment.createOrder(pop.goodsId, pop.payType)
            pop.dismiss()
        }
    }

}
