/*
 * Handles the result of the Alipay order request. On success it passes the returned order string
 * to PayVM.aliPay with the fragment's host activity.
 */
package com.daltario.ecg.ui.heartcheck.data

import androidx.fragment.app.FragmentActivity
import com.lxj.androidktx.pay.PayVM
import com.daltario.ecg.api.AliOrder
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

/**
 * 支付宝下单回调
 */
class ReportListFragmentAlipayClosure(private val fragment: ReportListFragment, activity: FragmentActivity, dialog: IProgressDialog) : RxSubscriber<AliOrder>(activity, dialog) {

    override fun onSucc(t: AliOrder) {
        PayVM.aliPay(t.orderStr, fragment.requireActivity())
    }

    /**
     * Adds nothing to the base subscriber's failure handling.
     */
    override fun onFail(code: Int, msg: String) {
        super.onFail(code, msg)
    }
}
