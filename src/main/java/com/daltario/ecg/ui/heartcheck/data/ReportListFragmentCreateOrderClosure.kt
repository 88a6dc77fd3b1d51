/*
 * Handles the created order before payment. It stores the new order id on the fragment, then
 * starts Alipay when payType equals the Alipay label and WeChat pay otherwise.
 */
package com.daltario.ecg.ui.heartcheck.data

import androidx.fragment.app.FragmentActivity

import com.daltario.ecg.api.Order
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class ReportListFragmentCreateOrderClosure(
    private val fragment: ReportListFragment,
    private val payType: String,
    activity: FragmentActivity,
    dialog: IProgressDialog
) : RxSubscriber<Order>(activity, dialog) {
    override fun onSucc(t: Order) {
        fragment.orderId = t.orderId
        // Any other string, including an empty one, falls through to the WeChat branch.
        if (payType == "支付宝支付") {
            fragment.alipay(t.orderId)
        } else {
            fragment.wxpay(t.orderId)
        }
    }

    override fun onFail(code: Int, msg: String) {
        super.onFail(code, msg)
    }
}
