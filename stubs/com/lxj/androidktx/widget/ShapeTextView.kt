// Stand-in for AndroidKTX (com.lxj.androidktx.widget.ShapeTextView): a TextView with a shape background.
package com.lxj.androidktx.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class ShapeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        shapeBackground(attrs)
    }
}
