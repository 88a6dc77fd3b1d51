// Stand-in for AndroidKTX (com.lxj.androidktx.core): View, TextView span, RecyclerView and
// ImageView (through Glide) extensions.
package com.lxj.androidktx.core

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

fun View.click(action: (View) -> Unit) = setOnClickListener { action(it) }

fun View.longClick(action: (View) -> Boolean) = setOnLongClickListener { action(it) }

fun View.visible() { visibility = View.VISIBLE }
fun View.gone() { visibility = View.GONE }
fun View.invisible() { visibility = View.INVISIBLE }

fun TextView.appendColorSpan(str: CharSequence, colorInt: Int = Color.RED): TextView {
    append(SpannableString(str).apply { setSpan(ForegroundColorSpan(colorInt), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) })
    return this
}

fun TextView.appendClickSpan(str: CharSequence, color: Int, isUnderlineText: Boolean = false, callback: () -> Unit): TextView {
    movementMethod = LinkMovementMethod.getInstance()
    highlightColor = Color.TRANSPARENT
    append(SpannableString(str).apply { setSpan(clickable(color, isUnderlineText, callback), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) })
    return this
}

/** Sets [str] as text; the chars from range.first up to (not including) range.last are clickable. */
fun TextView.clickSpan(str: CharSequence, range: IntRange, color: Int, isUnderlineText: Boolean = false, clickAction: () -> Unit): TextView {
    movementMethod = LinkMovementMethod.getInstance()
    highlightColor = Color.TRANSPARENT
    text = SpannableString(str).apply { setSpan(clickable(color, isUnderlineText, clickAction), range.first, range.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    return this
}

private fun clickable(color: Int, underline: Boolean, action: () -> Unit) = object : ClickableSpan() {
    override fun onClick(widget: View) = action()
    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isUnderlineText = underline
    }
}

fun RecyclerView.vertical(spanCount: Int = 0): RecyclerView {
    layoutManager = if (spanCount > 0) GridLayoutManager(context, spanCount) else LinearLayoutManager(context)
    return this
}

fun RecyclerView.horizontal(spanCount: Int = 0): RecyclerView {
    layoutManager = if (spanCount > 0) GridLayoutManager(context, spanCount, RecyclerView.HORIZONTAL, false)
    else LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    return this
}

/** Puts a [size] px line of [color] between the items. */
fun RecyclerView.divider(color: Int = Color.parseColor("#DEDEDE"), size: Int = 1): RecyclerView {
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        val paint = Paint().apply { this.color = color }
        fun across(parent: RecyclerView) = (parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.getChildAdapterPosition(view) == (parent.adapter?.itemCount ?: 0) - 1) return
            if (across(parent)) outRect.right = size else outRect.bottom = size
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val v = parent.getChildAt(i)
                if (across(parent)) c.drawRect(v.right.toFloat(), v.top.toFloat(), (v.right + size).toFloat(), v.bottom.toFloat(), paint)
                else c.drawRect(v.left.toFloat(), v.bottom.toFloat(), v.right.toFloat(), (v.bottom + size).toFloat(), paint)
            }
        }
    })
    return this
}

fun ImageView.load(
    url: Any?, placeholder: Int = 0, error: Int = 0, isCircle: Boolean = false, isCenterCrop: Boolean = false,
    corner: Int = 0, isCrossFade: Boolean = false, isForceOriginalSize: Boolean = false
) {
    var options = RequestOptions().placeholder(placeholder).error(error)
    options = when {
        isCircle -> if (isCenterCrop) options.transform(CenterCrop(), CircleCrop()) else options.circleCrop()
        corner > 0 -> if (isCenterCrop) options.transform(CenterCrop(), RoundedCorners(corner)) else options.transform(RoundedCorners(corner))
        isCenterCrop -> options.centerCrop()
        else -> options
    }
    if (isForceOriginalSize) options = options.override(Target.SIZE_ORIGINAL)
    val request = Glide.with(this).load(url).apply(options)
    if (isCrossFade) request.transition(DrawableTransitionOptions.withCrossFade())
    request.into(this)
}
