/*
 * Builds a centered popup with one message and cancel and confirm buttons. Callers use create or
 * chain the setters, which only store text and listeners in fields. initPopupContent then looks up
 * the three text views, copies those fields into them and routes both buttons to onClick. onClick
 * calls the matching listener and dismisses the popup, always for cancel but for confirm only when
 * the popup's autoDismiss setting is on.
 */
package com.daltario.ecg.ui.pop

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.daltario.ecg.R

@SuppressLint("ViewConstructor")
class CommonDialog (context: Context) : CenterPopupView(context), View.OnClickListener {
    var tv_cancel: TextView? = null
    var tv_confirm: TextView? = null
    var tv_content: TextView? = null

    var content: CharSequence = ""
    var cancelText: CharSequence? = null
    var confirmText: CharSequence? = null
    var confirmListener: OnConfirmListener? = null
    var cancelListener: OnCancelListener? = null

    /**
     * A bindLayoutId of 0 means no layout was bound, so the default dialog_common layout is used.
     */
    override fun getImplLayoutId(): Int {
        return if (bindLayoutId != 0) bindLayoutId else R.layout.dialog_common
    }

    /**
     * A bound layout is searched for tv_content, tv_cancel and tv_confirm; findViewById returns
     * null for any that is missing, and the ?. calls below then skip it.
     */
    fun bindLayout(layoutId: Int): CommonDialog {
        bindLayoutId = layoutId
        return this
    }

    override fun initPopupContent() {
        super.initPopupContent()
        tv_content = findViewById(R.id.tv_content)
        tv_cancel = findViewById(R.id.tv_cancel)
        tv_confirm = findViewById(R.id.tv_confirm)
        tv_cancel?.setOnClickListener(this)
        tv_confirm?.setOnClickListener(this)

        // Content is assigned even when empty, but button labels are replaced only when non-empty,
        // so null or the "" default from create keeps the layout's own label.
        tv_content?.text = content
        if (!TextUtils.isEmpty(cancelText)) tv_cancel?.text = cancelText
        if (!TextUtils.isEmpty(confirmText)) tv_confirm?.text = confirmText

    }

    companion object {
        fun create(
            ctx: Context,
            content: CharSequence,
            cancelBtnText: CharSequence? = "",
            confirmBtnText: CharSequence? = "",
            confirmListener: OnConfirmListener? = null,
            cancelListener: OnCancelListener? = null
        ): BasePopupView {
            return CommonDialog(ctx).setTitleContent(content)
                .setCancelText(cancelBtnText)
                .setConfirmText(confirmBtnText)
                .setListener(
                    confirmListener,
                    cancelListener
                )
        }
    }

    fun setListener(
        confirmListener: OnConfirmListener?,
        cancelListener: OnCancelListener?
    ): CommonDialog {
        this.cancelListener = cancelListener
        this.confirmListener = confirmListener
        return this
    }

    fun setTitleContent(content: CharSequence): CommonDialog {
        this.content = content
        return this
    }

    fun setCancelText(cancelText: CharSequence?): CommonDialog {
        this.cancelText = cancelText
        return this
    }

    fun setConfirmText(confirmText: CharSequence?): CommonDialog {
        this.confirmText = confirmText
        return this
    }

    override fun onClick(v: View) {
        if (v == tv_cancel) {
            cancelListener?.onCancel()
            dismiss()
        } else if (v == tv_confirm) {
            confirmListener?.onConfirm()
            // With autoDismiss off, the popup stays open after confirm, unlike cancel, which
            // always dismisses.
            if (popupInfo.autoDismiss) dismiss()
        }
    }
}
