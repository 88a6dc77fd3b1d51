/*
 * Loading dialog built entirely in code: the Builder keeps a tip text, and create places a spinner
 * above that text in a rounded, translucent box.
 */
package net.torberex.library.base.widgets.loading

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** 加载中对话框：转圈加提示文字 */
class LoadingDialog(context: Context) : Dialog(context) {

    class Builder(private val context: Context) {
        private var tipWord = ""

        fun setTipWord(tip: String) = apply { tipWord = tip }

        fun create(): LoadingDialog {
            val dialog = LoadingDialog(context)
            // 16 dp in pixels, so at density 3 this is 48 px of padding and a 24 px corner radius.
            val padding = (context.resources.displayMetrics.density * 16).toInt()
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(padding, padding, padding, padding)
                background = GradientDrawable().apply {
                    // Black with 0xCC alpha, which is about 80% opaque.
                    setColor(0xCC000000.toInt())
                    cornerRadius = padding / 2f
                }
                addView(ProgressBar(context))
                addView(TextView(context).apply {
                    text = tipWord
                    setTextColor(Color.WHITE)
                })
            }
            dialog.setContentView(content)
            // Clears the window's own background, so only the rounded box shows.
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            return dialog
        }
    }
}
