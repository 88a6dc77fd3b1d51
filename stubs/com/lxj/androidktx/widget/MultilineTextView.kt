// Stand-in for AndroidKTX (com.lxj.androidktx.widget.MultilineTextView): a TextView for wrapped text.
package com.lxj.androidktx.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class MultilineTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        setSingleLine(false)
    }
}
