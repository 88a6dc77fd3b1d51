// Stand-in for AgentWeb (com.just.agentweb): a real WebView added to the given parent, with a
// progress line ("default indicator"), non-http(s) links kept out ("intercept unknown url"),
// the settings hook, and JavaScript objects.
package com.just.agentweb

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

class AgentWeb private constructor(builder: Builder) {
    val webCreator: WebCreator
    val jsInterfaceHolder: JsInterfaceHolder

    init {
        val activity = builder.activity
        val webView = WebView(activity)
        val frame = FrameLayout(activity)
        frame.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (builder.indicator) {
            val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
            frame.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (3 * activity.resources.displayMetrics.density).toInt()))
            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    bar.progress = newProgress
                    bar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                }
            }
        }
        val intercept = builder.interceptUnknownUrl
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                intercept && request.url.scheme != "http" && request.url.scheme != "https"
        }
        val settings = builder.settings ?: object : AbsAgentWebSettings() {
            override fun bindAgentWebSupport(agentWeb: AgentWeb) {}
        }
        settings.toSetting(webView)
        builder.parent!!.addView(frame, builder.layoutParams)
        webCreator = WebCreator(webView)
        jsInterfaceHolder = JsInterfaceHolder(webView)
        (settings as? AbsAgentWebSettings)?.bindAgentWebSupport(this)
    }

    /**
     * Here ready() does nothing and returns the same object. In AgentWeb, createAgentWeb() and
     * ready() return a PreAgentWeb, and only go() yields the AgentWeb.
     */
    fun ready() = this

    fun go(url: String): AgentWeb {
        webCreator.webView.loadUrl(url)
        return this
    }

    class WebCreator(val webView: WebView)

    class JsInterfaceHolder(private val webView: WebView) {
        fun addJavaObject(name: String, any: Any): JsInterfaceHolder {
            webView.addJavascriptInterface(any, name)
            return this
        }
    }

    class Builder(internal val activity: Activity) {
        internal var parent: ViewGroup? = null
        internal var layoutParams: ViewGroup.LayoutParams? = null
        internal var indicator = false
        internal var interceptUnknownUrl = false
        internal var settings: IAgentWebSettings<*>? = null

        fun setAgentWebParent(parent: ViewGroup, lp: ViewGroup.LayoutParams) = apply { this.parent = parent; layoutParams = lp }
        fun useDefaultIndicator() = apply { indicator = true }
        fun interceptUnkownUrl() = apply { interceptUnknownUrl = true }
        fun setAgentWebWebSettings(settings: IAgentWebSettings<*>) = apply { this.settings = settings }
        fun createAgentWeb() = AgentWeb(this)
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = Builder(activity)
    }
}
