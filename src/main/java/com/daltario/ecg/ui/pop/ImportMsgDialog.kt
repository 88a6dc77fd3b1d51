/*
 * Shows a centered popup with a title and a message body parsed from HTML. The tv_cancel image
 * closes it. Both texts are set once during setup, from the constructor arguments.
 */
package com.daltario.ecg.ui.pop

import android.annotation.SuppressLint
import android.content.Context
import android.text.Html
import android.widget.ImageView
import android.widget.TextView

import com.lxj.xpopup.core.CenterPopupView
import com.daltario.ecg.R

@SuppressLint("ViewConstructor")
class ImportMsgDialog(
    context: Context
    ,private val title:String
    ,private val contont:String
    ) : CenterPopupView(context) {

    override fun getImplLayoutId(): Int {
        return R.layout.pop_import_msg
    }

    override fun initPopupContent() {
        super.initPopupContent()
        findViewById<TextView>(R.id.textTitle).text=title
        // Html.fromHtml parses contont as HTML, so its tags become styled text instead of showing
        // as raw markup.
        findViewById<TextView>(R.id.textContent).text=Html.fromHtml(contont)
        findViewById<ImageView>(R.id.tv_cancel).setOnClickListener { dismiss() }
    }


}
