/*
 * Shows a centered popup that asks the user to accept the service agreement and privacy policy.
 * Callers set the title, button labels and listeners through chained setters or the create factory
 * before the popup is shown. initPopupContent later copies those stored values onto the inflated
 * views. The body text is fixed: colored spans plus two clickable spans that open agreement pages
 * through WebViewActivity. Button taps go through onClick to the stored cancel or confirm
 * listener.
 */
package com.daltario.ecg.ui.pop

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.lxj.androidktx.core.appendClickSpan
import com.lxj.androidktx.core.appendColorSpan
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.daltario.ecg.R
import com.daltario.ecg.ui.WebViewActivity

class PrivacyPolicyDialog(context: Context) : CenterPopupView(context), View.OnClickListener {

    var tv_title: TextView? = null
    var tv_content: TextView? = null
    var tv_cancel: TextView? = null
    var tv_confirm: TextView? = null

    var title: CharSequence = ""
    var content: CharSequence = ""
    /**
     * If this is null or empty, the layout's own button label is kept.
     */
    var cancelText: CharSequence? = null
    var confirmText: CharSequence? = null
    var confirmListener: OnConfirmListener? = null
    var cancelListener: OnCancelListener? = null

    companion object {
        fun create(
            ctx: Context,
            title: CharSequence,
            cancelBtnText: CharSequence? = "暂不使用",
            confirmBtnText: CharSequence? = "同意",
            confirmListener: OnConfirmListener? = null, cancelListener: OnCancelListener? = null
        ): BasePopupView {
            // Configures the dialog but does not show it; the caller still has to show the
            // returned popup.
            return PrivacyPolicyDialog(ctx)
                .setTitle(title)
                .setCancelText(cancelBtnText)
                .setConfirmText(confirmBtnText)
                .setListener(confirmListener, cancelListener)
        }
    }

    /**
     * Stores a custom layout id in the base class's bindLayoutId. getImplLayoutId falls back to
     * dialog_confirm while the id is 0.
     */
    fun bindLayout(layoutId: Int): PrivacyPolicyDialog {
        bindLayoutId = layoutId
        return this
    }

    override fun getImplLayoutId(): Int {
        return if (bindLayoutId != 0) bindLayoutId else R.layout.dialog_confirm
    }

    override fun initPopupContent() {
        super.initPopupContent()
        // The title id comes from the app's R and the other three come from the library's R, so a
        // custom layout must define ids from both.
        tv_title = findViewById(R.id.tv_title)
        tv_content = findViewById(com.lxj.androidktx.R.id.tv_content)
        tv_cancel = findViewById(com.lxj.androidktx.R.id.tv_cancel)
        tv_confirm = findViewById(com.lxj.androidktx.R.id.tv_confirm)

        tv_cancel?.setOnClickListener(this)
        tv_confirm?.setOnClickListener(this)
        tv_title?.text = title
        // tv_content is asserted non-null, so the layout must contain it. The spans are appended
        // in order to form one passage with two tappable links.
        tv_content!!.appendColorSpan(
            "请你务必审慎阅读、充分理解“用户服务协议”和“隐私政策”各条款，包括但不限于：为了向你提供消息提醒和服务，我们需要收集你的设备信息、操作日志等个人信息。\n你可阅读《", colorInt =  Color.parseColor("#666666")
        ).appendClickSpan("用户服务协议", Color.parseColor("#637BB7")) {
            WebViewActivity.startRule1(context)
        }.appendColorSpan("》和《", colorInt =  Color.parseColor("#666666")
        ).appendClickSpan("隐私政策条款", Color.parseColor("#637BB7")) {
            WebViewActivity.startRule2(context)
        }.append("》了解详细信息。\n如你同意，请点击“同意”开始接受我们的服务。")
        if (!TextUtils.isEmpty(cancelText)) {
            tv_cancel?.text = cancelText
        }
        if (!TextUtils.isEmpty(confirmText)) {
            tv_confirm?.text = confirmText
        }
    }

    fun setListener(
        confirmListener: OnConfirmListener?,
        cancelListener: OnCancelListener?
    ): PrivacyPolicyDialog {
        this.cancelListener = cancelListener
        this.confirmListener = confirmListener
        return this
    }

    fun setTitle(content: CharSequence): PrivacyPolicyDialog {
        this.title = content
        return this
    }

    fun setTitleContent(content: CharSequence): PrivacyPolicyDialog {
        this.content = content
        return this
    }

    fun setCancelText(cancelText: CharSequence?): PrivacyPolicyDialog {
        this.cancelText = cancelText
        return this
    }

    fun setConfirmText(confirmText: CharSequence?): PrivacyPolicyDialog {
        this.confirmText = confirmText
        return this
    }

    /**
     * Compares by identity against the bound views, so taps on any other view do nothing.
     */
    override fun onClick(v: View) {
        if (v === tv_cancel) {
            cancelListener?.onCancel()
            // Cancel always dismisses after notifying. Confirm dismisses only when the popup's
            // autoDismiss option is set.
            dismiss()
        } else if (v === tv_confirm) {
            confirmListener?.onConfirm()
            if (popupInfo.autoDismiss) dismiss()
        }
    }
}
