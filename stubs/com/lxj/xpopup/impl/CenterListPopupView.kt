// Stand-in for XPopup 2.x (com.lxj.xpopup): a centred list to pick one text from, built in code.
package com.lxj.xpopup.impl

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.interfaces.OnSelectListener

class CenterListPopupView(context: Context, title: CharSequence?, data: Array<String>, listener: OnSelectListener) :
    CenterPopupView(context) {
    init {
        val dp = resources.displayMetrics.density
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        fun row(text: CharSequence?) = TextView(context).apply {
            this.text = text
            textSize = 16f
            setPadding((16 * dp).toInt(), (12 * dp).toInt(), (16 * dp).toInt(), (12 * dp).toInt())
        }
        if (!title.isNullOrEmpty()) box.addView(row(title).apply { id = android.R.id.title })
        data.forEachIndexed { position, text ->
            box.addView(row(text).apply {
                setOnClickListener {
                    listener.onSelect(position, text)
                    if (popupInfo.autoDismiss) dismiss()
                }
            })
        }
        val scroll = ScrollView(context).apply { setBackgroundColor(Color.WHITE) }
        scroll.addView(box)
        centerPopupContainer.addView(scroll, LayoutParams((280 * dp).toInt(), LayoutParams.WRAP_CONTENT))
    }
}
