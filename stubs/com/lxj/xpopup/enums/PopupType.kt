// Stand-in for XPopup 2.x (com.lxj.xpopup): popup kinds.
package com.lxj.xpopup.enums

enum class PopupType { Center }
