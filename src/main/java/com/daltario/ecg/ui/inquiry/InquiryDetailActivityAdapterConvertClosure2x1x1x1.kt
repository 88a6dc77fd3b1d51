package com.daltario.ecg.ui.inquiry

import android.view.View

class InquiryDetailActivityAdapterConvertClosure2x1x1x1(val activity: InquiryDetailActivity) : (View) -> Unit {
    override fun invoke(p1: View) {
        activity.showCommentPop()
    }
}
