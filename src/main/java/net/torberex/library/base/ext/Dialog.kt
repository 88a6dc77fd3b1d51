/*
 * Shows an XPopup confirm dialog with the given title and message. It runs method on confirm and
 * returns the shown popup.
 */
package net.torberex.library.base.ext

import android.content.Context
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView

fun Context.dialog(title: String, msg: String, method: () -> Unit): BasePopupView =
    XPopup.Builder(this).asConfirm(title, msg) { method() }.show()
