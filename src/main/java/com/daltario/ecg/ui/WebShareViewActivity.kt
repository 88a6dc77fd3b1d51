/*
 * Article web page with a share button: the header's right text opens the system share sheet with
 * the article title and its address on two lines. start() stores the category name as "title",
 * which becomes the page heading, and the article title separately as "shareTitle".
 */
package com.daltario.ecg.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lxj.androidktx.core.click
import kotlinx.android.synthetic.main.activity_webview.*

/**
 * 可分享的资讯文章页
 */
class WebShareViewActivity : WebViewActivity() {

    companion object {
        fun start(ctx: Context, title: String, coverImg: String, typeName: String, url: String) {
            ctx.startActivity(Intent(ctx, WebShareViewActivity::class.java).putExtra("title", typeName)
                .putExtra("shareTitle", title).putExtra("coverImg", coverImg).putExtra("url", url))
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        mHeaderBar.rightTv.text = "分享"
        mHeaderBar.rightTv.visibility = android.view.View.VISIBLE
        mHeaderBar.rightTv.click {
            // A missing extra shows up as the text "null", since string concatenation prints null.
            val text = intent.getStringExtra("shareTitle") + "\n" + intent.getStringExtra("url")
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "分享到"))
        }
    }
}
