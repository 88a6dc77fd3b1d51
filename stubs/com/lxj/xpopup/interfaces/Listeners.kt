// Stand-in for XPopup 2.x (com.lxj.xpopup): callbacks of the built-in popups.
package com.lxj.xpopup.interfaces

import android.content.Context
import android.widget.ImageView
import java.io.File

fun interface OnConfirmListener {
    fun onConfirm()
}

fun interface OnCancelListener {
    fun onCancel()
}

fun interface OnInputConfirmListener {
    fun onConfirm(text: String?)
}

fun interface OnSelectListener {
    fun onSelect(position: Int, text: String)
}

interface XPopupImageLoader {
    fun loadImage(position: Int, uri: Any, imageView: ImageView)
    fun getImageFile(context: Context, uri: Any): File?
}
