/*
 * Bottom popup whose report entry opens InquiryReportListActivity for a result and then closes the
 * popup.
 */
package com.daltario.ecg.ui.inquiry

import com.lxj.androidktx.core.click
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.xpopup.core.BottomPopupView
import com.daltario.ecg.R
import org.jetbrains.anko.internals.AnkoInternals

class InquiryDetailActivityMenuPop(
    private val activity: InquiryDetailActivity
) : BottomPopupView(activity){
    override fun getImplLayoutId(): Int = R.layout.pop_inquiry_menu

    override fun onCreate() {
        findViewById<ShapeTextView>(R.id.mPopReport).click {
            // The activity, not the popup, starts the screen, so the result with request code 888
            // returns to InquiryDetailActivity; no extras are passed.
            AnkoInternals.internalStartActivityForResult(
                activity,
                InquiryReportListActivity::class.java,
                888,
                arrayOf()
            )
            dismiss()
        }
    }

}
