// Stand-in for AgentWeb (com.just.agentweb): default WebView settings (JavaScript and DOM storage on).
package com.just.agentweb

import android.webkit.WebSettings
import android.webkit.WebView

abstract class AbsAgentWebSettings : IAgentWebSettings<WebSettings> {
    override var webSettings: WebSettings? = null
        protected set

    override fun toSetting(webView: WebView): IAgentWebSettings<WebSettings> {
        // Only these four settings are set here; the library's defaults also set cache mode, zoom
        // and file access.
        webSettings = webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        return this
    }

    abstract fun bindAgentWebSupport(agentWeb: AgentWeb)
}
