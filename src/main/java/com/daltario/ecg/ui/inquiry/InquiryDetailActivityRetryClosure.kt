/*
 * Retry handler that reloads the inquiry detail through getData and ignores the clicked view.
 */
package com.daltario.ecg.ui.inquiry

import android.view.View

class InquiryDetailActivityRetryClosure(
    private val activity: InquiryDetailActivity
) : Function1<View, Unit> {
    override fun invoke(view: View) {
        activity.getData()
    }
}
