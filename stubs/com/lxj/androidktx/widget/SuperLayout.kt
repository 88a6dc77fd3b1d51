// Stand-in for AndroidKTX (com.lxj.androidktx.widget.SuperLayout): a settings row with a left image and
// text and, on the right, a text, a second image (e.g. the avatar) and an image (e.g. the arrow).
// Layout attributes read by plain name: sl_leftText, sl_rightText, sl_leftImageSrc, sl_rightImageSrc.
package com.lxj.androidktx.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class SuperLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val leftImage = ImageView(context)
    private val leftText = TextView(context)
    private val rightText = TextView(context)
    private val rightImage2 = ImageView(context)
    private val rightImage = ImageView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val gap = dp(8)
        leftText.setTextColor(0xFF333333.toInt())
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        leftText.setPadding(gap, 0, gap, 0)
        rightText.setTextColor(Color.GRAY)
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        rightText.gravity = Gravity.END
        rightText.setPadding(gap, 0, gap, 0)
        addView(leftImage)
        addView(leftText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightText)
        addView(rightImage2, LayoutParams(dp(40), dp(40)))
        addView(rightImage)
        rightImage2.visibility = View.GONE
        context.withAttr(attrs, "sl_leftText") { leftText.text = getText(0) }
        context.withAttr(attrs, "sl_rightText") { rightText.text = getText(0) }
        context.withAttr(attrs, "sl_leftImageSrc") { leftImage.setImageDrawable(getDrawable(0)) }
        context.withAttr(attrs, "sl_rightImageSrc") { rightImage.setImageDrawable(getDrawable(0)) }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    fun rightTextView() = rightText

    /** The second right image; shown once the code asks for it. */
    fun rightImageView2(): ImageView = rightImage2.also { it.visibility = View.VISIBLE }
}
