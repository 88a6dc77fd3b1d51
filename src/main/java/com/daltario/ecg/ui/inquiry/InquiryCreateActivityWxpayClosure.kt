/*
 * Receives the WxOrder payment parameters for an order and passes them, with the inquiry activity,
 * to PayVM.wxPay to open payment; failures go to the base RxSubscriber handling.
 */
package com.daltario.ecg.ui.inquiry

import com.lxj.androidktx.pay.PayVM
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.WxOrder
import com.zhouyou.http.subsciber.IProgressDialog

class InquiryCreateActivityWxpayClosure(
    private val activity: InquiryCreateActivity,
    dialog: IProgressDialog?
) : RxSubscriber<WxOrder>(activity, dialog, false, false, null) {
    override fun onSucc(t: WxOrder) {
        // These arguments are positional, so appid, mch_id, prepay_id, noncestr, timestamp,
        // package and sign must stay in the order that wxPay declares them.
        PayVM.wxPay(
            activity,
            t.appid,
            t.mch_id,
            t.prepay_id,
            t.noncestr,
            t.timestamp,
            t.`package`,
            t.sign
        )
    }

    override fun onFail(code: Int, msg: String) {
        super.onFail(code, msg)
    }
}
