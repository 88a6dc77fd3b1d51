/*
 * Shows a web page in an AgentWeb view inside the activity_webview layout and reports back to the
 * fragment that launched it. The fragment opens it with request code 999. The page calls the
 * JavaScript bridge object webPay, whose involeNow sets result code 999 and closes the screen.
 * Back steps through the page history before leaving.
 */
package com.daltario.ecg.ui.main

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import com.just.agentweb.AbsAgentWebSettings
import com.just.agentweb.AgentWeb
import com.just.agentweb.IAgentWebSettings
import com.daltario.ecg.R

import kotlinx.android.synthetic.main.activity_webview.*

import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.BaseFragment

class WebNewUserActivity : BaseActivity() {

    companion object {
        fun start(ctx: BaseFragment, url: String? = null) {
            ctx.apply {
                val intent = Intent(requireContext(), WebNewUserActivity::class.java)
                intent.putExtra("url", url)
                Log.d("url", "${url}")
                // The caller's onActivityResult sees request code 999, and sees result code 999
                // only when the page invoked involeNow.
                startActivityForResult(intent, 999)
            }
        }
    }

    private lateinit var agentWeb: AgentWeb
    private val title = "新用户大礼包"

    override fun getLayoutId() = R.layout.activity_webview
    override fun initView(savedInstanceState: Bundle?) {

        mHeaderBar.setTitle(title)
        mHeaderBar.backBtn.setOnClickListener {
            onBackPressed()
        }
        val webUrl = intent.getStringExtra("url") ?: ""

        // With no url the web view is never created and agentWeb stays uninitialized, which
        // onBackPressed checks before touching it.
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
            // Exposes the bridge to page scripts as window.webPay.
            agentWeb.jsInterfaceHolder.addJavaObject("webPay", WebVipPayInterface(this))
        }
    }

    override fun onBackPressed() {
        if (::agentWeb.isInitialized && agentWeb.webCreator.webView.canGoBack()) agentWeb.webCreator.webView.goBack() else super.onBackPressed()
    }


    class MyIAgentWebSettings : AbsAgentWebSettings() {

        override fun toSetting(webView: WebView): IAgentWebSettings<WebSettings> {
            super.toSetting(webView)
            webSettings?.let {

                // Turns off the HTTP cache so each load fetches the page from the network.
                it.cacheMode = WebSettings.LOAD_NO_CACHE

            }
            return this
        }

        override fun bindAgentWebSupport(agentWeb: AgentWeb) {

        }
    }

    class WebVipPayInterface(val activity: WebNewUserActivity) {
        @JavascriptInterface
        fun involeNow() {
            // Result code 999 matches the request code used by start; the fragment receives it in
            // onActivityResult.
            activity.setResult(999)
            activity.finish()
        }
    }
}
