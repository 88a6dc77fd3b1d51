/*
 * Centered popup that makes the user choose between two options, marked 24 and 3, before an ECG
 * check starts. Tapping an option sets flag, and refreshFlag then swaps the check images and
 * enables confirm. Confirm hands flag to the listener's onStart and dismisses only when the
 * popup's autoDismiss setting is on. Cancel just dismisses.
 */
package com.daltario.ecg.ui.pop

import android.content.Context
import android.view.View

import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.daltario.ecg.R

import kotlinx.android.synthetic.main.pop_check_ecg_start.view.*

class CkeckEcgStartDialog(context: Context) : CenterPopupView(context), View.OnClickListener {

    var confirmListener: OnCkeckEcgStartListener? = null
    var content : CharSequence = ""
    // -1 means nothing is chosen yet, which keeps confirm disabled; clicks only ever set 24 or 3.
    var flag : Int = -1

    companion object {
        /**
         * 创建弹窗并设置确认监听
         */
        fun create(ctx: Context, confirmListener: OnCkeckEcgStartListener): BasePopupView {
            return CkeckEcgStartDialog(ctx).setListener(confirmListener)
        }
    }

    override fun initPopupContent() {
        super.initPopupContent()
        getPopupContentView().mCheck24Btn.setOnClickListener(this)
        getPopupContentView().mCheck3Btn.setOnClickListener(this)
        getPopupContentView().tv_cancel.setOnClickListener(this)
        getPopupContentView().tv_confirm.setOnClickListener(this)

        // Applied once at setup, so confirm starts disabled while flag is still -1.
        refreshFlag()
    }

    fun setListener(confirmListener: OnCkeckEcgStartListener): CkeckEcgStartDialog {
        this.confirmListener = confirmListener
        return this
    }

    override fun onClick(v: View) {
        if (v === getPopupContentView().tv_cancel) {
              dismiss()
        }else if(v === getPopupContentView().tv_confirm){
            confirmListener?.onStart(flag)
            if (popupInfo.autoDismiss) dismiss()
        }else if(v === getPopupContentView().mCheck24Btn){
            flag = 24
            refreshFlag()
        }else if(v === getPopupContentView().mCheck3Btn){
            flag = 3
            refreshFlag()
        }
    }

    // Example: tapping mCheck3Btn sets flag to 3, so mCheck3 shows the checked image, mCheck24
    // shows the unchecked one and confirm becomes enabled.
    private fun refreshFlag(){
        if(flag == 24){
            getPopupContentView().tv_confirm.isEnabled = true
            getPopupContentView().mCheck24.setImageResource(R.drawable.ic_ecg_start_check)
            getPopupContentView().mCheck3.setImageResource(R.drawable.ic_ecg_start_uncheck)
        }else if(flag == 3){
            getPopupContentView().tv_confirm.isEnabled = true
            getPopupContentView().mCheck24.setImageResource(R.drawable.ic_ecg_start_uncheck)
            getPopupContentView().mCheck3.setImageResource(R.drawable.ic_ecg_start_check)
        }else{
            // The images stay as the layout draws them; only confirm is turned off.
            getPopupContentView().tv_confirm.isEnabled = false
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_check_ecg_start
    }

}
