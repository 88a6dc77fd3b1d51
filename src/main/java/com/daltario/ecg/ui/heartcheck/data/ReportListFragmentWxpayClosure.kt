/*
 * Takes the WeChat order returned by the server and passes its fields, in the order wxPay expects,
 * to PayVM.wxPay to launch the payment.
 */
package com.daltario.ecg.ui.heartcheck.data

import androidx.fragment.app.FragmentActivity

import com.lxj.androidktx.pay.PayVM
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.WxOrder
import com.zhouyou.http.subsciber.IProgressDialog

class ReportListFragmentWxpayClosure(
    private val fragment: ReportListFragment,
    activity: FragmentActivity,
    dialog: IProgressDialog
) : RxSubscriber<WxOrder>(activity, dialog) {

    override fun onSucc(t: WxOrder) {
        // requireContext throws if the fragment is no longer attached when the response arrives.
        PayVM.wxPay(
            fragment.requireContext(),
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
