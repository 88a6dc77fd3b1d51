/*
 * Receives the created Order and picks a payment path from the payType label fixed when the
 * subscriber is built, then hands the orderId to the activity's alipay or wxpay request.
 */
package com.daltario.ecg.ui.inquiry

import com.daltario.ecg.api.Order
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class InquiryCreateActivityCreateOrderClosure(
    private val payType: String,
    private val activity: InquiryCreateActivity,
    dialog: IProgressDialog
) : RxSubscriber<Order>(activity, dialog, false, false, null) {
    override fun onSucc(t: Order) {
        // Only this exact label selects alipay; any other payType value goes to wxpay.
        when (payType) {
            "支付宝支付" -> {
                activity.alipay(t.orderId)
            }
            else -> {
                activity.wxpay(t.orderId)
            }
        }
    }

    override fun onFail(code: Int, msg: String) {
        super.onFail(code, msg)
    }
}
