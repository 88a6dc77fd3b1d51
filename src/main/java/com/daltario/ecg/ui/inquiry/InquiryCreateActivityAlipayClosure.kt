/*
 * Receives the Alipay order from the server and passes its orderStr, with the inquiry activity, to
 * PayVM.aliPay to start payment; failures go to the base RxSubscriber handling.
 */
package com.daltario.ecg.ui.inquiry

import com.lxj.androidktx.pay.PayVM
import com.daltario.ecg.api.AliOrder
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class InquiryCreateActivityAlipayClosure(
    private val activity: InquiryCreateActivity,
    dialog: IProgressDialog
) :
    RxSubscriber<AliOrder>(activity, dialog, false, false, null) {
    override fun onSucc(t: AliOrder) {
        PayVM.aliPay(t.orderStr, activity)
    }

    override fun onFail(code: Int, msg: String) {
        super.onFail(code, msg)
    }

}
