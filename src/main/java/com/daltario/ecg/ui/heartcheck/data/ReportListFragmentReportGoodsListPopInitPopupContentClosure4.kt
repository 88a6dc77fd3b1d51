package com.daltario.ecg.ui.heartcheck.data

import android.view.View

/**
 * 套餐权益按钮
 */
class ReportListFragmentReportGoodsListPopInitPopupContentClosure4(private val pop: ReportListFragment.ReportGoodsListPop) : (View) -> Unit {
    override fun invoke(it: View) {
        pop.getVipPath()
    }

}
