// Stand-in for AndroidKTX's payment view model (com.lxj.androidktx.pay). Alipay and WeChat Pay are
// partner services not reachable here, so every payment is answered unpaid. Only a test may post
// a paid result itself: PayVM.aliPayData.postValue(AliPayResult("9000")) or PayVM.wxPayData.postValue(true).
package com.lxj.androidktx.pay

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData

object PayVM {
    val aliPayData = MutableLiveData<AliPayResult>()
    /** Posts null for "not paid" (reason in [PayLiveData.errMsg]), anything else for paid. */
    val wxPayData = PayLiveData()

    fun aliPay(orderInfo: String, activity: Activity) {
        aliPayData.postValue(AliPayResult("4000", memo = "支付宝支付不可用"))
    }

    fun wxPay(
        context: Context, appId: String, partnerId: String, prepayId: String,
        nonceStr: String, timeStamp: String, packageValue: String, sign: String
    ) {
        wxPayData.errMsg = "微信支付不可用"
        wxPayData.postValue(null)
    }
}

class PayLiveData : MutableLiveData<Boolean>() {
    var errMsg = ""
}
