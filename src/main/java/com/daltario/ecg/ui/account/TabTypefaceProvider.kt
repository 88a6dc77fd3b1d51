/*
 * Supplies QMUITabSegment with bold text for both selected and unselected tabs, so switching tabs
 * never changes the weight. Both use Typeface.DEFAULT_BOLD.
 */
package com.daltario.ecg.ui.account

import android.graphics.Typeface

import com.qmuiteam.qmui.widget.QMUITabSegment

class TabTypefaceProvider : QMUITabSegment.TypefaceProvider {
    override fun isSelectedTabBold(): Boolean {
        return true
    }

    override fun isNormalTabBold(): Boolean {
        return true
    }

    override fun getTypeface(): Typeface {
        return Typeface.DEFAULT_BOLD
    }
}
