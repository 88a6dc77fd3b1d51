// Stand-in for AgentWeb (com.just.agentweb): the WebView settings hook.
package com.just.agentweb

import android.webkit.WebSettings
import android.webkit.WebView

interface IAgentWebSettings<T : WebSettings> {
    fun toSetting(webView: WebView): IAgentWebSettings<T>
    val webSettings: T?
}
