// Stand-in for XPopup 2.x (com.lxj.xpopup): the options XPopup.Builder hands to a popup.
package com.lxj.xpopup.core

import android.view.View
import com.lxj.xpopup.enums.PopupType

class PopupInfo {
    var isDismissOnTouchOutside = true
    var isDismissOnBackPressed = true
    var autoDismiss = true
    var hasShadowBg = true
    var isRequestFocus = true
    var isCenterHorizontal = false
    var atView: View? = null
    var popupType: PopupType? = null
}
