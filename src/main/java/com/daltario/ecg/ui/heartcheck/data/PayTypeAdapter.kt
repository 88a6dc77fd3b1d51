/*
 * Lists payment method names in the purchase popup, picking an icon from the name text and
 * colouring the check view only for the entry equal to the popup's payType.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.visible
import com.daltario.ecg.R
import kotlinx.android.synthetic.main.item_check_list.view.*

class PayTypeAdapter(
    private val pop: ReportStaticListFragment.ReportGoodsListPop,
    data: List<String>
) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_check_list, data) {
    override fun convert(helper: BaseViewHolder, item: String) {
        helper.itemView.tv_text.text = item
        // Hidden first so a recycled row does not keep the badge; only names containing 微信 show it
        // again.
        helper.itemView.mTjIv.gone()
        if (item.contains("微信")) {
            helper.itemView.iv_image.setImageResource(R.drawable.ic_pay_wx)
            helper.itemView.mTjIv.visible()
        }
        if (item.contains("支付宝")) {
            helper.itemView.iv_image.setImageResource(R.drawable.ic_pay_ali)
        }
        // Exact string match, so payType must hold the same text as the list entry.
        if (pop.payType == item) {
            helper.itemView.check_view.setColor(0xff3f80e8.toInt())
        } else {
            helper.itemView.check_view.setColor(Color.TRANSPARENT)
        }

    }
}
