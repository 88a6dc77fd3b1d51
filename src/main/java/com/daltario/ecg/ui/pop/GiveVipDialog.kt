/*
 * Shows a centered popup from pop_give_588_vip whose only action closes it. Tapping the linMain
 * image is the one handled click.
 */
package com.daltario.ecg.ui.pop

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.lxj.xpopup.core.CenterPopupView
import com.daltario.ecg.R

class GiveVipDialog(context: Context) : CenterPopupView(context),View.OnClickListener{


    override fun initPopupContent() {
        super.initPopupContent()
        // This is the only click listener set, so the layout offers no other action.
        popupContentView.findViewById<ImageView>(R.id.linMain).setOnClickListener(this)
    }

        override fun getImplLayoutId(): Int {
        return R.layout.pop_give_588_vip
    }

    override fun onClick(v: View) {
        when(v){
            popupContentView.findViewById<ImageView>(R.id.linMain)->{
                dismiss()
            }
        }
    }
}
