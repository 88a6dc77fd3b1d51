// Stand-in for AlertView (com.bigkoo.alertview): an action sheet dialog with one row per choice;
// a tap closes it and reports the position (destructive then others from 0, cancel -1).
package com.bigkoo.alertview

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

class AlertView(
    title: String?, msg: String?, cancel: String?, destructive: Array<String>?, others: Array<String>?,
    context: Context, style: Style, private val listener: OnItemClickListener?
) {
    /**
     * Only ActionSheet exists in this stub; the library's Style also has Alert, which shows a
     * centred dialog.
     */
    enum class Style { ActionSheet }

    private val dialog = Dialog(context)
    val isShowing: Boolean get() = dialog.isShowing

    init {
        val dp = context.resources.displayMetrics.density
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        fun row(text: String, size: Float) = TextView(context).apply {
            this.text = text
            textSize = size
            gravity = Gravity.CENTER
            setPadding(0, (12 * dp).toInt(), 0, (12 * dp).toInt())
            box.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        if (!title.isNullOrEmpty()) row(title, 14f).setTextColor(Color.GRAY)
        if (!msg.isNullOrEmpty()) row(msg, 13f).setTextColor(Color.GRAY)
        ((destructive ?: arrayOf()) + (others ?: arrayOf())).forEachIndexed { position, text ->
            row(text, 17f).setOnClickListener { choose(position) }
        }
        if (cancel != null) row(cancel, 17f).setOnClickListener { choose(-1) }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(box)
        if (style == Style.ActionSheet) dialog.window?.setGravity(Gravity.BOTTOM)
    }

    private fun choose(position: Int) {
        dismiss()
        listener?.onItemClick(this, position)
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
