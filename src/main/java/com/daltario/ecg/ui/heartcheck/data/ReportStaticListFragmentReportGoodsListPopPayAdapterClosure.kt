/*
 * Factory for a PayTypeAdapter over the popup's payData, reading the chosen payType from that
 * popup.
 */
package com.daltario.ecg.ui.heartcheck.data

/**** 支付方式 ****/
internal class ReportStaticListFragmentReportGoodsListPopPayAdapterClosure(private val pop: ReportStaticListFragment.ReportGoodsListPop) :
    () -> PayTypeAdapter {
    override fun invoke() = PayTypeAdapter(pop, pop.payData)
}
