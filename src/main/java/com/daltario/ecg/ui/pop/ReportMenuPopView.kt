/*
 * Shows a centered menu for a report PDF that displays the file name. It reports the user's choice
 * through the method callback: 1 for the tip button and 2 for share. Each button dismisses the
 * popup after it is tapped.
 */
package com.daltario.ecg.ui.pop

import android.content.Context
import android.widget.TextView
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.xpopup.core.CenterPopupView
import com.daltario.ecg.R

class ReportMenuPopView(
    context: Context,
    // 状态
    private val state: Int,
    private val pdfName:String,
    val method: (Int) -> Unit,
) : CenterPopupView(context) {

    override fun getImplLayoutId(): Int {
      return R.layout.pop_report_menu
    }

    override fun initPopupContent() {
        super.initPopupContent()
        centerPopupContainer.findViewById<TextView>(R.id.mPdfName).setText(pdfName)
        // The listener is attached even when the tip button is hidden below; gone() only stops the
        // button from being displayed.
        centerPopupContainer.findViewById<TextView>(R.id.mTipBtn).click {
            method.invoke(1)
            dismiss()
        }

        // Only state 6 keeps the tip button visible.
        if(state != 6){
            // 隐藏提示异常
            centerPopupContainer.findViewById<TextView>(R.id.mTipBtn).gone()
        }

        centerPopupContainer.findViewById<TextView>(R.id.mShareBtn).click {
            method.invoke(2)
            dismiss()
        }
        // 取消按钮
        centerPopupContainer.findViewById<TextView>(R.id.mCancelBtn).click {

            dismiss()
        }

    }

}
