/*
 * Shows a web page in an activity. start() passes a header title and an address as extras.
 * initView builds an AgentWeb view that fills webViewParent and loads the address. Back presses
 * walk the page history before closing, and the companion helpers open fixed pages through
 * Apis.url.
 */
package com.daltario.ecg.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.just.agentweb.AgentWeb
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import kotlinx.android.synthetic.main.activity_webview.*
import net.torberex.library.base.ui.BaseActivity

/**
 * 网页（协议、说明、活动页）
 */
open class WebViewActivity : BaseActivity() {

    companion object {
        fun start(ctx: Context, title: String, url: String) {
            ctx.startActivity(Intent(ctx, WebViewActivity::class.java).putExtra("title", title).putExtra("url", url))
        }

        //用户服务协议
        fun startRule1(ctx: Context) = start(ctx, "用户服务协议", Apis.url("http://www.ecg-vendor.example/agreement.html"))

        //隐私政策
        fun startRule2(ctx: Context) = start(ctx, "隐私政策", Apis.url("http://www.ecg-vendor.example/privacy.html"))

        //用户注销协议
        fun startRule4(ctx: Context) = start(ctx, "用户注销协议", Apis.url("http://www.ecg-vendor.example/cancellation.html"))

        //报告说明
        fun startNote(ctx: Context) = start(ctx, "报告说明", Apis.url("http://www.ecg-vendor.example/note.html"))
    }

    /**
     * Assigned only in initView; onBackPressed reads it, so calling that before initView throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var agentWeb: AgentWeb

    override fun getLayoutId() = R.layout.activity_webview

    override fun initView(savedInstanceState: Bundle?) {
        // A missing title or url extra falls back to an empty string.
        mHeaderBar.setTitle(intent.getStringExtra("title") ?: "")
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(webViewParent, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            .useDefaultIndicator()
            .createAgentWeb()
            .ready()
            .go(intent.getStringExtra("url") ?: "")
    }

    override fun onBackPressed() {
        // Goes back one page while the WebView has history; only on the first page does the
        // activity itself handle back.
        if (agentWeb.webCreator.webView.canGoBack()) agentWeb.webCreator.webView.goBack() else super.onBackPressed()
    }
}
