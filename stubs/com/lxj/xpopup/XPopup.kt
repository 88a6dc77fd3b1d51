// Stand-in for XPopup 2.x (com.lxj.xpopup): the Builder sets a popup's options and builds the built-in popups.
package com.lxj.xpopup

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.PopupInfo
import com.lxj.xpopup.enums.PopupType
import com.lxj.xpopup.impl.CenterListPopupView
import com.lxj.xpopup.impl.ConfirmPopupView
import com.lxj.xpopup.impl.ImageViewerPopupView
import com.lxj.xpopup.impl.InputConfirmPopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.lxj.xpopup.interfaces.OnInputConfirmListener
import com.lxj.xpopup.interfaces.OnSelectListener
import com.lxj.xpopup.interfaces.XPopupImageLoader

object XPopup {
    fun getAnimationDuration(): Int = 360

    class Builder(context: Context?) {
        private val context: Context = context!!
        private val info = PopupInfo()

        fun dismissOnTouchOutside(value: Boolean) = apply { info.isDismissOnTouchOutside = value }
        fun dismissOnBackPressed(value: Boolean) = apply { info.isDismissOnBackPressed = value }
        fun popupType(type: PopupType) = apply { info.popupType = type }
        fun hasShadowBg(value: Boolean) = apply { info.hasShadowBg = value }
        fun isRequestFocus(value: Boolean) = apply { info.isRequestFocus = value }
        fun isCenterHorizontal(value: Boolean) = apply { info.isCenterHorizontal = value }
        fun atView(view: View) = apply { info.atView = view }

        fun asCustom(popup: BasePopupView): BasePopupView {
            popup.popupInfo = info
            return popup
        }

        fun asConfirm(title: CharSequence?, content: CharSequence?, confirmListener: OnConfirmListener): ConfirmPopupView =
            asConfirm(title, content, null, null, confirmListener, null, false)

        fun asConfirm(
            title: CharSequence?, content: CharSequence?, cancelBtnText: CharSequence?, confirmBtnText: CharSequence?,
            confirmListener: OnConfirmListener?, cancelListener: OnCancelListener?, isHideCancel: Boolean
        ): ConfirmPopupView {
            val popup = ConfirmPopupView(context).setTitleContent(title, content, null)
                .setCancelText(cancelBtnText).setConfirmText(confirmBtnText).setListener(confirmListener, cancelListener)
            if (isHideCancel) popup.hideCancelBtn()
            asCustom(popup)
            return popup
        }

        fun asInputConfirm(
            title: CharSequence?, content: CharSequence?, inputContent: CharSequence?, hint: CharSequence?,
            listener: OnInputConfirmListener
        ): ConfirmPopupView {
            val popup = InputConfirmPopupView(context, inputContent, hint, listener).setTitleContent(title, content, hint)
            asCustom(popup)
            return popup
        }

        fun asCenterList(title: CharSequence?, data: Array<String>, listener: OnSelectListener): BasePopupView =
            asCustom(CenterListPopupView(context, title, data, listener))

        fun asImageViewer(srcView: ImageView, url: Any?, loader: XPopupImageLoader): BasePopupView =
            asCustom(ImageViewerPopupView(context, srcView, url, loader))
    }
}
