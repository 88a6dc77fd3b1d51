// Stand-in for XPopup 2.x (com.lxj.xpopup): a popup is a full-window view shown in its own Dialog;
// its layout (getImplLayoutId) is inflated into popupContainer on the first show.
package com.lxj.xpopup.core

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

open class BasePopupView(context: Context) : FrameLayout(context) {
    var popupInfo = PopupInfo()
    protected val popupContainer = FrameLayout(context).apply { isClickable = true }
    private var dialog: Dialog? = null
    private var created = false

    init {
        addView(popupContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setOnClickListener { if (popupInfo.isDismissOnTouchOutside) dismiss() }
    }

    val popupContentView: View get() = popupContainer

    @JvmName("popupContentView")
    fun getPopupContentView(): View = popupContainer

    val isShow: Boolean get() = dialog?.isShowing == true

    @JvmName("isShowing")
    fun isShow(): Boolean = isShow

    protected open fun getImplLayoutId(): Int = 0
    protected open fun onCreate() {}
    protected open fun initPopupContent() {}
    protected open fun doAfterShow() {}
    protected open fun doAfterDismiss() {}

    open fun show(): BasePopupView {
        if (!created) {
            created = true
            if (getImplLayoutId() != 0) LayoutInflater.from(context).inflate(getImplLayoutId(), popupContainer, true)
            onCreate()
            initPopupContent()
        }
        if (isShow) return this
        val d = dialog ?: Dialog(context, android.R.style.Theme_Translucent_NoTitleBar).also {
            it.setContentView(this)
            it.setOnDismissListener { doAfterDismiss() }
            dialog = it
        }
        d.setCancelable(popupInfo.isDismissOnBackPressed)
        setBackgroundColor(if (popupInfo.hasShadowBg) 0x7F000000 else 0)
        if (!popupInfo.isRequestFocus) d.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        d.show()
        doAfterShow()
        return this
    }

    open fun dismiss() {
        dialog?.dismiss()
    }
}
