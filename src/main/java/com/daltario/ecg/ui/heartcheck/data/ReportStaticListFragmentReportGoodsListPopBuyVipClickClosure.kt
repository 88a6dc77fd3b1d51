/*
 * A click on the VIP section asks the popup to fetch the VIP page path.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.view.View

// VIP 模块点击事件
internal class ReportStaticListFragmentReportGoodsListPopBuyVipClickClosure(private val pop: ReportStaticListFragment.ReportGoodsListPop) :
    (View) -> Unit {
    override fun invoke(it: View) {
        pop.getVipPath()
    }
}
