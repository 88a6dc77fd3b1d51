/*
 * Bottom sheet that lists WeChat Pay and Alipay as tappable rows and keeps the chosen label in
 * payType. Tapping a row stores its label and redraws the whole list, so convert repaints every
 * row's check mark. The pay button passes the stored label to callBack and closes the sheet. The
 * goods list area of the layout stays hidden.
 */
package com.daltario.ecg.ui.pop

import android.graphics.Color
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.widget.CheckView
import com.daltario.ecg.R
import kotlinx.android.synthetic.main.item_check_list.view.*
import net.torberex.library.base.ui.BaseActivity

/**
 * 描述　: 支付弹窗
 */
class PayListPop(private val activity: BaseActivity, private val showImgTip: Boolean = false,private val callBack: (String) -> Unit) : BottomPopupView(activity) {
    private lateinit var mPayList: RecyclerView
    private lateinit var mGoodsListRoot: FrameLayout

    override fun initPopupContent() {
        super.initPopupContent()
        mGoodsListRoot = findViewById(R.id.mGoodsListRoot)
        // Hidden so that only the payment choices show in this sheet.
        mGoodsListRoot.gone()
        if (showImgTip) {
            findViewById<ImageView>(R.id.imgBuyVip).visibility = visibility
        } else {
            findViewById<ImageView>(R.id.imgBuyVip).gone()
        }
        mPayList = findViewById(R.id.mPayList)

        mPayList.vertical().adapter = payAdapter
        // Stores the tapped row's label and refreshes every row, so the previous check mark
        // clears.
        payAdapter.setOnItemClickListener { _, _, i ->
            payAdapter.data.forEachIndexed { index, s -> if (index == i) { payType = s;payAdapter.notifyDataSetChanged() } }
        }
        findViewById<TextView>(R.id.mBtnPay).click {
            // Passes the label that was last tapped; before any tap this is still the initial
            // value.
            callBack(payType)
            dismiss()
        }

    }

    var payType = ""
    val payData = mutableListOf("微信支付", "支付宝支付")
    private val payAdapter by lazy {
        object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_check_list, payData) {
            override fun convert(helper: BaseViewHolder, item: String) {
                helper.itemView.apply {
                    tv_text.text = item
                    // Hidden first because row views are recycled; only the WeChat row shows it
                    // again.
                    mTjIv.gone()
                    if (item.contains("微信")) {
                        iv_image.setImageResource(R.drawable.ic_pay_wx)
                        mTjIv.visible()
                    }
                    if (item.contains("支付宝")) {
                        iv_image.setImageResource(R.drawable.ic_pay_ali)
                    }

                    // The selected row gets the opaque blue 0xFF3F80E8 and all others a
                    // transparent check; for example, after tapping Alipay only that row is blue.
                    if (payType == item) {
                        (check_view as CheckView).setColor(0xff3F80E8.toInt())
                    } else {
                        (check_view as CheckView).setColor(Color.TRANSPARENT)
                    }
                }
            }

        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_report_goods
    }
}
