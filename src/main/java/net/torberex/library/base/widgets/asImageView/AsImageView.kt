/*
 * A plain AppCompatImageView under its own name; it adds nothing to it.
 */
package net.torberex.library.base.widgets.asImageView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class AsImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs)
