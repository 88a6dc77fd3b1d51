/*
 * Builds the package list adapter for the report purchase popup. It renders each package's price
 * and count as styled text and highlights the one whose id matches the popup's goodsId.
 */
package com.daltario.ecg.ui.heartcheck.data

import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.SpanUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltario.ecg.R
import com.daltario.ecg.api.GoodsListData
import kotlinx.android.synthetic.main.item_pay_goods_156.view.*

/**
 * 套餐适配器
 */
class ReportListFragmentReportGoodsListPopGoodsAdapterClosure(private val pop: ReportListFragment.ReportGoodsListPop) : () -> BaseMultiItemQuickAdapter<GoodsListData, BaseViewHolder> {

    // Each call creates a new adapter backed by the popup's data list.
    override fun invoke(): BaseMultiItemQuickAdapter<GoodsListData, BaseViewHolder> = object : BaseMultiItemQuickAdapter<GoodsListData, BaseViewHolder>(pop.data) {
        init {
            // Packages whose item type is 156 or 104 get their own row layout.
            addItemType(156, R.layout.item_pay_goods_156)
            addItemType(104, R.layout.item_pay_goods_104)
        }

        override fun convert(helper: BaseViewHolder, item: GoodsListData) {
            helper.itemView.apply {
                // For price "99" and number 3 this renders "¥ 99/3次". The prefix is orange at
                // 15pt, the price is bold orange at 18pt, and "/3次" is gray at 13pt.
                SpanUtils.with(mGoodsNameTv).append("¥ ").setForegroundColor(0xFFF8602B.toInt()).setFontSize(AdaptScreenUtils.pt2Px(15f)).append(item.goods.price)
                        .setForegroundColor(0xFFF8602B.toInt()).setBold().setFontSize(AdaptScreenUtils.pt2Px(18f))
                        .append("/" + item.goods.number + "次")
                        .setForegroundColor(0xFF999999.toInt()).setFontSize(AdaptScreenUtils.pt2Px(13f))
                        .create()
                // The highlight only moves when the rows are rebound after pop.goodsId changes.
                isSelected = pop.goodsId == item.goods.goodsId
            }
        }
    }
}
