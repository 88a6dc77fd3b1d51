/*
 * Factory that builds a GoodsListAdapter over the popup's data, sharing the popup for selection
 * state.
 */
package com.daltario.ecg.ui.heartcheck.data

/**** 商品列表适配器 ****/
internal class ReportStaticListFragmentReportGoodsListPopGoodsAdapterClosure(private val pop: ReportStaticListFragment.ReportGoodsListPop) :
    () -> GoodsListAdapter {
    override fun invoke() = GoodsListAdapter(pop, pop.data)
}
