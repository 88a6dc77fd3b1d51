/*
 * Bottom sheet for a single, fixed upgrade option. It fills its labels from the given item's
 * diffPrice, upgradePriceDesc and upgradeDesc. Buy passes that item to the callback and dismisses
 * the sheet, and cancel only dismisses it.
 */
package com.daltario.ecg.ui.pop

import android.view.View
import android.widget.TextView

import com.lxj.xpopup.core.BottomPopupView
import com.daltario.ecg.R
import com.daltario.ecg.api.UpdateVipList

import kotlinx.android.synthetic.main.pop_updatel_yl_vip.view.*

import net.torberex.library.base.ui.BaseActivity

class UpdatelYlVipDialog(private var data: UpdateVipList, private val activity: BaseActivity, private val callback: (UpdateVipList) -> Unit): BottomPopupView(activity), View.OnClickListener {

    override fun initPopupContent() {
        super.initPopupContent()
        getPopupContentView().imgCancle.setOnClickListener(this)
        getPopupContentView().linBuy.setOnClickListener(this)
        getPopupContentView().textMoney.text = "¥${data.diffPrice}(补差价)"
        getPopupContentView().textTip.text = data.upgradePriceDesc
        findViewById<TextView>(R.id.textVipName).text = data.upgradeDesc
    }

    override fun onClick(v: View) {
        if(v==getPopupContentView().imgCancle) {
            dismiss()
        } else if(v== getPopupContentView().linBuy) {
            // No selection is needed here, so every buy tap sends the same item.
            callback.invoke(data)
            dismiss()
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_updatel_yl_vip
    }
}
