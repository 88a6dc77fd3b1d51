// Stand-in for XPopup 2.x (com.lxj.xpopup): the built-in confirm popups, built in code
// (title android.R.id.title, content android.R.id.message, cancel android.R.id.button2, confirm android.R.id.button1).
package com.lxj.xpopup.impl

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.lxj.xpopup.interfaces.OnInputConfirmListener

open class ConfirmPopupView(context: Context) : CenterPopupView(context) {
    private val dp = resources.displayMetrics.density
    protected val box = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        setPadding((20 * dp).toInt(), (16 * dp).toInt(), (20 * dp).toInt(), 0)
    }
    /**
     * These views carry android.R.id ids, whereas XPopup's own layout uses tv_title, tv_content,
     * tv_cancel and tv_confirm.
     */
    private val tvTitle = label(android.R.id.title, 18f)
    private val tvContent = label(android.R.id.message, 15f)
    private val tvCancel = label(android.R.id.button2, 16f).apply { text = "取消" }
    private val tvConfirm = label(android.R.id.button1, 16f).apply { text = "确定" }
    private var confirmListener: OnConfirmListener? = null
    private var cancelListener: OnCancelListener? = null

    init {
        val buttons = LinearLayout(context)
        buttons.addView(tvCancel, LinearLayout.LayoutParams(0, (48 * dp).toInt(), 1f))
        buttons.addView(tvConfirm, LinearLayout.LayoutParams(0, (48 * dp).toInt(), 1f))
        box.addView(tvTitle)
        box.addView(tvContent)
        box.addView(buttons)
        centerPopupContainer.addView(box, LayoutParams((280 * dp).toInt(), LayoutParams.WRAP_CONTENT))
        tvCancel.setOnClickListener {
            cancelListener?.onCancel()
            dismiss()
        }
        tvConfirm.setOnClickListener { onConfirmClick() }
    }

    private fun label(viewId: Int, size: Float) = TextView(context).apply {
        id = viewId
        textSize = size
        gravity = Gravity.CENTER
        setPadding(0, (8 * dp).toInt(), 0, (8 * dp).toInt())
    }

    protected open fun onConfirmClick() {
        confirmListener?.onConfirm()
        if (popupInfo.autoDismiss) dismiss()
    }

    fun setListener(confirmListener: OnConfirmListener?, cancelListener: OnCancelListener?): ConfirmPopupView {
        this.confirmListener = confirmListener
        this.cancelListener = cancelListener
        return this
    }

    /**
     * hint is ignored here, whereas XPopup keeps it and InputConfirmPopupView sets it as the
     * EditText hint.
     */
    fun setTitleContent(title: CharSequence?, content: CharSequence?, hint: CharSequence?): ConfirmPopupView {
        tvTitle.text = title
        tvTitle.visibility = if (title.isNullOrEmpty()) GONE else VISIBLE
        tvContent.text = content
        return this
    }

    fun setCancelText(cancelText: CharSequence?): ConfirmPopupView {
        if (!cancelText.isNullOrEmpty()) tvCancel.text = cancelText
        return this
    }

    fun setConfirmText(confirmText: CharSequence?): ConfirmPopupView {
        if (!confirmText.isNullOrEmpty()) tvConfirm.text = confirmText
        return this
    }

    fun hideCancelBtn(): ConfirmPopupView {
        tvCancel.visibility = GONE
        return this
    }
}

class InputConfirmPopupView(
    context: Context,
    inputContent: CharSequence?,
    hint: CharSequence?,
    private val listener: OnInputConfirmListener
) : ConfirmPopupView(context) {
    private val et = EditText(context).apply {
        id = android.R.id.edit
        setText(inputContent)
        this.hint = hint
    }

    init {
        box.addView(et, 2)
    }

    override fun onConfirmClick() {
        listener.onConfirm(et.text.toString().trim())
        if (popupInfo.autoDismiss) dismiss()
    }
}
