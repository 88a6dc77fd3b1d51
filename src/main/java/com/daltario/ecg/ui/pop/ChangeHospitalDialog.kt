/*
 * Centered popup offering two choices: the hospital name shown on hospitalNameBtn, or the scan
 * button. create builds the dialog with its listener. A tap on either button records a flag,
 * dismisses the popup and passes the flag to the listener's onStart.
 */
package com.daltario.ecg.ui.pop

import android.content.Context
import android.view.View

import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.daltario.ecg.R

import kotlinx.android.synthetic.main.pop_change_hospital.view.*

class ChangeHospitalDialog(context: Context, var content: String) : CenterPopupView(context), View.OnClickListener {

    var confirmListener: OnChangeHospitalListener? = null
    // It is -1 until a button is tapped, 0 for the name button and 1 for the scan button.
    var flag : Int = -1

    companion object {
        /**
         * 创建弹窗并设置确认监听
         */
        fun create(ctx: Context, content: String, confirmListener: OnChangeHospitalListener): BasePopupView {
            return ChangeHospitalDialog(ctx,content).setListener(confirmListener)
        }
    }

    override fun initPopupContent() {
        super.initPopupContent()
        hospitalNameBtn.text = content
        getPopupContentView().hospitalNameBtn.setOnClickListener(this)
        getPopupContentView().scanBtn.setOnClickListener(this)
    }

    fun setListener(confirmListener: OnChangeHospitalListener): ChangeHospitalDialog {
        this.confirmListener = confirmListener
        return this
    }

    override fun onClick(v: View) {
        if (v === getPopupContentView().hospitalNameBtn) {
            flag = 0
        }else if(v === getPopupContentView().scanBtn){
            flag = 1
        }
        // The popup is dismissed before the callback, so the listener runs while the popup is
        // already closing.
        dismiss()
        confirmListener?.onStart(flag)
    }


    override fun getImplLayoutId(): Int {
        return R.layout.pop_change_hospital
    }

}
