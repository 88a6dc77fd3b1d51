// Stand-in for XPopup 2.x (com.lxj.xpopup): a popup centred in the window.
package com.lxj.xpopup.core

import android.content.Context
import android.widget.FrameLayout

open class CenterPopupView(context: Context) : BasePopupView(context) {
    protected var bindLayoutId = 0
    protected val centerPopupContainer: FrameLayout get() = popupContainer

    override fun getImplLayoutId(): Int = bindLayoutId
}
