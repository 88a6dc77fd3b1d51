/*
 * Shows an html page in mWebView, built from the intent's "title", "html" and "url" extras. A
 * non-empty url is loaded directly. Otherwise the title and html body are wrapped into a
 * standalone page.
 */
package com.daltario.ecg.ui.news

import android.os.Bundle
import com.daltario.ecg.R
import kotlinx.android.synthetic.main.activity_html_data.*
import net.torberex.library.base.ext.loadHtml
import net.torberex.library.base.ui.BaseActivity

class HtmlDataActivity : BaseActivity(){

    private var htmlTitle : String? = null
    private var htmlData : String? = null
    private var url : String? = null

    override fun initView(savedInstanceState: Bundle?) {
        if(intent.hasExtra("title"))htmlTitle = intent.getStringExtra("title")
        if(intent.hasExtra("html"))htmlData=intent.getStringExtra("html")
        if(intent.hasExtra("url"))url=intent.getStringExtra("url")

        // Without a url, render the given title and html body as a local page
        if(url.isNullOrEmpty()){
            val content = "<center><h3>$htmlTitle</h3></center>$htmlData"
            // The head sets a utf-8 charset and a viewport fixed to the device width at scale 1.0
            // with zooming off, so inline html renders at phone width.
            mWebView.loadHtml("<!DOCTYPE html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"/><meta name=\"viewport\" content=\"maximum-scale=1.0,minimum-scale=1.0,user-scalable=no,width=device-width,initial-scale=1.0\"/><title></title></head>" + content + "</body></html>")
        }else{
            // When a url is given it wins, and any title or html extras are ignored.
            mWebView.loadUrl(url)
        }
    }

    override fun getLayoutId(): Int  = R.layout.activity_html_data
}
