/*
 * Shows a centered popup with two image buttons from pop_finish_times. Confirm runs the caller's
 * callback and then closes the popup. Cancel only closes it, so the callback never runs.
 */
package com.daltario.ecg.ui.pop

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.lxj.xpopup.core.CenterPopupView
import com.daltario.ecg.R

class FinishTimesUPVipDialog(context: Context,private val callback:() -> Unit) : CenterPopupView(context),View.OnClickListener{

    override fun initPopupContent() {
        super.initPopupContent()
        popupContentView.findViewById<ImageView>(R.id.tv_cancel).setOnClickListener(this)
        popupContentView.findViewById<ImageView>(R.id.iv_confirm).setOnClickListener(this)
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_finish_times
    }

    /**
     * Each tapped view is matched by comparing it with the children looked up by id.
     */
    override fun onClick(v: View) {
        when(v){
            popupContentView.findViewById<ImageView>(R.id.iv_confirm)->{
                callback()
                dismiss()
            }
            popupContentView.findViewById<ImageView>(R.id.tv_cancel)->{
                dismiss()
            }
        }
    }

}
