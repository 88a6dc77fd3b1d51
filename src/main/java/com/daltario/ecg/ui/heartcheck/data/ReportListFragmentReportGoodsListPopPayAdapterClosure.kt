/*
 * Builds the payment-method adapter for the purchase popup. It picks each row's icon from its
 * label text and marks the row whose label equals the popup's payType.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.visible
import com.daltario.ecg.R
import kotlinx.android.synthetic.main.item_check_list.view.*

/**
 * 支付方式适配器
 */
class ReportListFragmentReportGoodsListPopPayAdapterClosure(private val pop: ReportListFragment.ReportGoodsListPop) : () -> BaseQuickAdapter<String, BaseViewHolder> {

    override fun invoke(): BaseQuickAdapter<String, BaseViewHolder> = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_check_list, pop.payData) {
        override fun convert(helper: BaseViewHolder, item: String) {
            helper.itemView.apply {
                tv_text.text = item
                // mTjIv is hidden by default and shown only for WeChat labels, so reused rows
                // don't keep it.
                mTjIv.gone()
                if (item.contains("微信")) {
                    iv_image.setImageResource(R.drawable.ic_pay_wx)
                    mTjIv.visible()
                }
                // If a label contains both names, the Alipay icon wins because it is set last.
                if (item.contains("支付宝")) {
                    iv_image.setImageResource(R.drawable.ic_pay_ali)
                }
                //选中状态
                if (pop.payType == item) {
                    check_view.setColor(0xFF3F80E8.toInt())
                } else {
                    check_view.setColor(Color.TRANSPARENT)
                }
            }
        }
    }
}
