/*
 * Centered one-button dialog whose confirm view runs callback and then dismisses it.
 */
package com.daltario.ecg.ui.pop

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.lxj.xpopup.core.CenterPopupView
import com.daltario.ecg.R

class PaySuccessVipDialog(context: Context,private val callback: () -> Unit) : CenterPopupView(context), View.OnClickListener{

    override fun initPopupContent() {
        super.initPopupContent()
        popupContentView.findViewById<ImageView>(R.id.iv_confirm).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Compares the tapped view with a fresh lookup of the confirm view; taps on any other view
        // are ignored.
        if (v==popupContentView.findViewById<ImageView>(R.id.iv_confirm)){
            callback()
            dismiss()
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_vip_pay_success
    }
}
