/*
 * Checks payment status and keeps polling until it reports success. An isSuccess of "1" dismisses
 * the loading dialog, shows a message chosen by goodsNum and reloads from page 1. Any other value
 * calls payReturn again after 1000 ms.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.content.Context
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.postDelay
import com.daltario.ecg.api.PayReturn
import com.daltario.ecg.api.RxSubscriber

class ReportStaticListFragmentPayReturnClosure(
    val fragment: ReportStaticListFragment,
    context: Context
) : RxSubscriber<PayReturn>(context) {
    override fun onSucc(t: PayReturn) {
        if (t.isSuccess == "1") {
            //支付成功关闭loading
            fragment.loadingDialog.dismiss()
            if (fragment.goodsNum != 0)
                fragment.toast("尊敬的用户您好，您已成功购买专家分析报告服务")
            else
                fragment.toast("支付成功")
            //刷新
            fragment.page = 1
            fragment.getReportList()
        } else {
            fragment.postDelay(1000) {
                fragment.payReturn()
            }
        }
    }

    /**
     * A failed status request stops the polling and closes the dialog.
     */
    override fun onFail(code: Int, msg: String) {
        fragment.loadingDialog.dismiss()
        fragment.toast("支付异常")
    }

}
