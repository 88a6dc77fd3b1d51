/*
 * Hosts a members web page that can start a payment through a JavaScript bridge. The page calls
 * webPay.vipPay with a pay type. The bridge drops repeat taps within a second, asks the API for
 * the member card of that type and hands its goodsId to the inherited createOrder, and it
 * remembers the pay type on the activity. The base class hooks paySuccess and payFail then
 * respond. On success a dialog logs an analytics event chosen from that pay type and opens the
 * equity list; on failure a toast asks the user to pay again.
 */
package com.daltario.ecg.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import com.just.agentweb.AbsAgentWebSettings
import com.just.agentweb.AgentWeb
import com.just.agentweb.IAgentWebSettings
import com.lxj.androidktx.core.toast
import com.lxj.xpopup.XPopup
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.MemberCard
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.ui.BasePayActivity
import com.daltario.ecg.ui.home.MyEquityListActivity
import com.daltario.ecg.ui.pop.PaySuccessVipDialog
import com.daltario.ecg.utils.UmengUtils
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle

import kotlinx.android.synthetic.main.activity_webview.*

class WebVipActivity : BasePayActivity() {

    companion object {
        fun start(ctx: Context, url: String? = null) {
            val intent = Intent(ctx, WebVipActivity::class.java)
            intent.putExtra("url", url)
            Log.d("url", "${url}")
            // Started without a result, unlike the new-user page.
            ctx.startActivity(intent)
        }
    }

    private lateinit var agentWeb: AgentWeb
    private val title = "会员专区"
    // Set by the bridge on each accepted vipPay call and read in paySuccess to pick the analytics
    // event; it is empty until then.
    var mPayType: String = ""

    override fun getLayoutId() = R.layout.activity_webview
    override fun initView(savedInstanceState: Bundle?) {
        mHeaderBar.setTitle(title)
        mHeaderBar.backBtn.setOnClickListener {
            onBackPressed()
        }
        val webUrl = intent.getStringExtra("url") ?: ""

        if (webUrl.isNotEmpty()) {
            agentWeb = AgentWeb.with(this)
                .setAgentWebParent(
                    webViewParent,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                .useDefaultIndicator()
                .interceptUnkownUrl()
                .setAgentWebWebSettings(MyIAgentWebSettings())
                .createAgentWeb()
                .ready()
                .go(webUrl)
            agentWeb.jsInterfaceHolder.addJavaObject("webPay", WebVipPayInterface(this))
        }
    }

    class WebVipPayInterface(val activity: WebVipActivity) {

        /**
         * Time of the last accepted vipPay call; starting at 0 lets the first call through.
         */
        var lastTime: Long = 0
        val MAX_TIME_DIFF = 1000
        private val deliver = Handler(Looper.getMainLooper())


        // Ignores repeated calls within MAX_TIME_DIFF milliseconds
        @JavascriptInterface
        fun vipPay(payType: String) {
            val currentTime = System.currentTimeMillis()
            // The check is strictly greater, so with taps at 5000 ms and 5800 ms only the first
            // goes through, and a tap at 6100 ms passes because ignored taps do not move lastTime.
            if (currentTime - lastTime > MAX_TIME_DIFF){
                lastTime = currentTime
                getNumCard(payType)
                activity.mPayType = payType
            }
        }

        private fun getNumCard(goodsType: String) {
            val activity = activity
            Apis.getNumCard(
                goodsType
            ).bindToLifecycle(activity)
                .subscribe(object : RxSubscriber<MemberCard>(activity) {
                    override fun onSucc(t: MemberCard) {
                        activity.createOrder(t.goodsId)
                    }
                })
        }


    }

    class MyIAgentWebSettings : AbsAgentWebSettings() {

        override fun toSetting(webView: WebView): IAgentWebSettings<WebSettings> {
            super.toSetting(webView)
            webSettings?.let {

                it.cacheMode = WebSettings.LOAD_NO_CACHE

            }
            return this
        }

        override fun bindAgentWebSupport(agentWeb: AgentWeb) {

        }
    }

    override fun paySuccess() {
        XPopup.Builder(this)
            .asCustom(PaySuccessVipDialog(this) {
                UmengUtils.onEvent(
                    this@WebVipActivity,
                    when (mPayType) {
                        "46" -> "18"
                        "21" -> "19"
                        else -> "20"
                    }
                )
                startActivity(Intent(this, MyEquityListActivity::class.java).apply {
                    if ((this as Any) !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }).show()
    }


    override fun payFail() {
        toast("您申请的会员未付款成功，请重新支付。")
    }

    override fun onBackPressed() {
        // Page history is walked first; agentWeb is uninitialized when no url was passed.
        if (::agentWeb.isInitialized && agentWeb.webCreator.webView.canGoBack()) agentWeb.webCreator.webView.goBack() else super.onBackPressed()
    }
}
