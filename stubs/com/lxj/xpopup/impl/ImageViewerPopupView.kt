// Stand-in for XPopup 2.x (com.lxj.xpopup): shows one image full-window through the caller's loader; a tap closes it.
package com.lxj.xpopup.impl

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.interfaces.XPopupImageLoader

class ImageViewerPopupView(context: Context, srcView: ImageView, private val url: Any?, private val loader: XPopupImageLoader) :
    BasePopupView(context) {
    private val image = ImageView(context).apply {
        setImageDrawable(srcView.drawable)
        setOnClickListener { dismiss() }
    }

    init {
        popupContainer.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        popupContainer.setBackgroundColor(Color.BLACK)
        popupContainer.addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * This stub has no save button, so getImageFile is never called; XPopup's viewer saves the
     * image through it.
     */
    override fun onCreate() {
        if (url != null) loader.loadImage(0, url, image)
    }
}
