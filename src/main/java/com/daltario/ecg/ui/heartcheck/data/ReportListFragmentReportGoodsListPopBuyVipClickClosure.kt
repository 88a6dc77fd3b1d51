/*
 * Click handler for the package-benefits button. It only asks the popup to fetch the VIP purchase
 * path.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.view.View

/**
 * 套餐权益按钮
 */
class ReportListFragmentReportGoodsListPopBuyVipClickClosure(private val pop: ReportListFragment.ReportGoodsListPop) : (View) -> Unit {
    override fun invoke(it: View) {
        pop.getVipPath()
    }

}
