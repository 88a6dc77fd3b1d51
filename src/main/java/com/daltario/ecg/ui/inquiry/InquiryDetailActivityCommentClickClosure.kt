/*
 * Click handler that opens the comment popup of its InquiryDetailActivity, whatever view was
 * tapped.
 */
package com.daltario.ecg.ui.inquiry

import android.view.View

class InquiryDetailActivityCommentClickClosure(val activity: InquiryDetailActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        activity.showCommentPop()
    }
}
