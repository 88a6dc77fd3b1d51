/*
 * Runs a purchase from order to confirmed payment. createOrder asks the server for an order,
 * stores its id and opens PayListPop so the user picks a method; alipay or wxpay then fetches the
 * signed order data and hands it to PayVM. The outcome comes back through PayVM's aliPayData and
 * wxPayData, which are observed from onCreate until onDestroy. A positive outcome makes payReturn
 * poll the server once a second until it reports isSuccess "1", and then paySuccess is called.
 * orderId is the shared state: both observers ignore results while it is empty.
 */
package com.daltario.ecg.ui

import android.os.Bundle
import androidx.lifecycle.Observer
import com.lxj.androidktx.core.postDelay
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.pay.AliPayResult
import com.lxj.androidktx.pay.PayVM
import com.lxj.xpopup.XPopup
import com.daltario.ecg.api.AliOrder
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.Order
import com.daltario.ecg.api.PayReturn
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.WxOrder
import com.daltario.ecg.ui.pop.PayListPop
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.ui.newLoading

abstract class BasePayActivity : BaseActivity() {

    abstract fun paySuccess()

    abstract fun payFail()

    /**
     * Passed unchanged to PayListPop when the payment choice is shown.
     */
    var showImgTip = false
    /**
     * Created on first use and then reused, so the dialog an observer opens is the same one that
     * payReturn's callbacks dismiss.
     */
    private val loadingDialog by lazy {
        newLoading(
            this,
            "正在查询支付状态"
        )
    }

    /**
     * Empty until createOrder succeeds, so any payment result delivered before an order exists is
     * ignored by both observers.
     */
    var orderId = ""

    /**
     * An Alipay result with isSuccess true starts the server check; any other result counts as
     * failure without asking the server.
     */
    private val aliObserver = Observer<AliPayResult> {
        if (orderId.length > 0) {
            if (it.isSuccess) {
                loadingDialog.show()
                payReturn()
            } else {
                payFail()
            }
        }
    }

    /**
     * For WeChat a null value means failure, and any non-null value starts the server check.
     */
    private val wxObserver = Observer<Any?> {
        if (orderId.length > 0) {
            if (it == null) {
                payFail()
            } else {
                loadingDialog.show()
                payReturn()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observing with the activity as the lifecycle owner delivers results only while the
        // activity is at least started.
        PayVM.aliPayData.observe(this, aliObserver)
        PayVM.wxPayData.observe(this, wxObserver)
    }

    /**
     * Asks the server whether orderId is paid. Each answer other than "1" schedules another call
     * one second later with no retry count, so polling goes on until success or a failed request.
     */
    private fun payReturn() {
        Apis.payReturn(orderId).bindToLifecycle(this)
            .subscribe(object : RxSubscriber<PayReturn>(
                this
            ) {
                override fun onSucc(t: PayReturn) {
                    // The flag is compared as a string, so only exactly "1" counts as paid.
                    if (t.isSuccess == "1") {
                        loadingDialog.dismiss()
                        paySuccess()
                    } else {
                        //没有回调就轮询
                        this@BasePayActivity.postDelay(1000) {
                            payReturn()
                        }
                    }
                }

                // A failed query stops polling and shows only the generic toast; payFail is not
                // called.
                override fun onFail(code: Int, msg: String) {
                    loadingDialog.dismiss()
                    payError()
                }

            })
    }

    /**
     * isUpdate defaults to "0" and is passed straight to Apis.createOrder.
     */
    fun createOrder(goodsId: String, isUpdate: String = "0") {
        Apis.createOrder(goodsId, isUpdate).bindToLifecycle(this)
            .subscribe(object : RxSubscriber<Order>(
                this,
                getLoading(
                    this,
                    "正在创建订单"
                )
            ) {
                override fun onSucc(t: Order) {
                    // Set before the popup opens so the observers act on results for this order; a
                    // later order overwrites it.
                    orderId = t.orderId
                    XPopup.Builder(this@BasePayActivity)
                        .asCustom(PayListPop(this@BasePayActivity, showImgTip) {
                            // Any label other than this exact text goes to WeChat Pay.
                            if (it == "支付宝支付") {
                                alipay(t.orderId)
                            } else {
                                wxpay(t.orderId)
                            }
                        }).show()
                }

            })
    }


    private fun wxpay(orderId: String) {
        Apis.wxpay(orderId).bindToLifecycle(this)
            .subscribe(object :
                RxSubscriber<WxOrder>(
                    this,
                    getLoading(
                        this,
                        "微信支付.."
                    )
                ) {
                override fun onSucc(t: WxOrder) {
                    // Arguments are positional, so their order must match PayVM.wxPay; the outcome
                    // arrives later through wxPayData, not here.
                    PayVM.wxPay(
                        this@BasePayActivity,
                        t.appid,
                        t.mch_id,
                        t.prepay_id,
                        t.noncestr,
                        t.timestamp,
                        t.`package`,
                        t.sign
                    )
                }

            })
    }

    private fun alipay(orderId: String) {
        Apis.alipay(orderId).bindToLifecycle(this)
            .subscribe(object : RxSubscriber<AliOrder>(
                this,
                getLoading(
                    this,
                    "支付宝支付.."
                )
            ) {
                override fun onSucc(t: AliOrder) {
                    // The outcome arrives later through aliPayData rather than in this callback.
                    PayVM.aliPay(t.orderStr, this@BasePayActivity)
                }
            })
    }

    fun payError() {
        toast("支付异常，请尝试退出页面重新进入,或联系客服")
    }


    override fun onDestroy() {
        super.onDestroy()
        // Detaches both observers from PayVM's LiveData when the activity is destroyed.
        PayVM.aliPayData.removeObserver(aliObserver)
        PayVM.wxPayData.removeObserver(wxObserver)
    }


}
