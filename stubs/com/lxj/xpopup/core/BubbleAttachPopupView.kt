// Stand-in for XPopup 2.x (com.lxj.xpopup): a popup placed just below the Builder's atView.
package com.lxj.xpopup.core

import android.content.Context
import android.view.Gravity

open class BubbleAttachPopupView(context: Context) : BasePopupView(context) {
    init {
        popupContainer.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START)
    }

    /**
     * Always places the popup below atView, unlike XPopup, which shows an attached popup above the
     * view when there is more room there.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val v = popupInfo.atView ?: return
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        val me = IntArray(2).also { getLocationOnScreen(it) }
        val dx = if (popupInfo.isCenterHorizontal) (v.width - popupContainer.width) / 2 else 0
        popupContainer.x = (at[0] - me[0] + dx).toFloat()
        popupContainer.y = (at[1] - me[1] + v.height).toFloat()
    }
}
