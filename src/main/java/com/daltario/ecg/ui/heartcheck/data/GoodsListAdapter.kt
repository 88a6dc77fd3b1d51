/*
 * Renders the goods offered in the purchase popup, choosing a row layout from each item's type and
 * marking the row whose goodsId equals the popup's current goodsId as selected.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.widget.TextView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.SpanUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltario.ecg.R
import com.daltario.ecg.api.GoodsListData

/**
 * 商品列表适配器（104/156 两种布局）
 */
class GoodsListAdapter(
    private val pop: ReportStaticListFragment.ReportGoodsListPop,
    data: List<GoodsListData>
) : BaseMultiItemQuickAdapter<GoodsListData, BaseViewHolder>(data) {

    /**
     * Item types 156 and 104 each map to their own row layout.
     */
    init {
        addItemType(156, R.layout.item_pay_goods_156)
        addItemType(104, R.layout.item_pay_goods_104)
    }

    override fun convert(helper: BaseViewHolder, item: GoodsListData) {
        helper.getView<TextView>(R.id.mGoodsNameTv).apply {
            // Builds text like "¥ 9.9/3次": "¥ " at 15pt and the bold price at 18pt, both orange,
            // then "/" plus the count and "次" at 13pt in grey.
            SpanUtils.with(this)
                .append("¥ ").setForegroundColor(0xfff8602b.toInt()).setFontSize(
                    AdaptScreenUtils.pt2Px(15f))
                .append(item.goods.price).setForegroundColor(0xfff8602b.toInt()).setFontSize(
                    AdaptScreenUtils.pt2Px(18f)).setBold()
                .append("/" + item.goods.number + "次").setForegroundColor(0xff999999.toInt())
                .setFontSize(
                    AdaptScreenUtils.pt2Px(13f))
                .create()

        }

        // Selection is read from the popup at bind time, so a changed goodsId shows only after
        // rows are rebound.
        helper.itemView.isSelected = pop.goodsId == item.goods.goodsId

    }
}
