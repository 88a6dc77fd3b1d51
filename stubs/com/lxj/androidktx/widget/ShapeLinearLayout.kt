// Stand-in for AndroidKTX (com.lxj.androidktx.widget.ShapeLinearLayout): a LinearLayout with a shape background.
package com.lxj.androidktx.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class ShapeLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        shapeBackground(attrs)
    }
}
