// Stand-in for AndroidKTX (com.lxj.androidktx.widget): reads a layout attribute by its plain name
// (the app declares the attribute; stand-ins cannot name the app's R).
package com.lxj.androidktx.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View

internal fun Context.withAttr(attrs: AttributeSet?, name: String, block: TypedArray.() -> Unit) {
    val a = attrs ?: return
    val i = (0 until a.attributeCount).firstOrNull { a.getAttributeName(it) == name } ?: return
    val t = obtainStyledAttributes(a, intArrayOf(a.getAttributeNameResource(i)))
    t.block()
    t.recycle()
}

/** Background from shape_solid, shape_corner, shape_stroke, shape_strokeWidth when the layout sets them. */
internal fun View.shapeBackground(attrs: AttributeSet?) {
    val names = listOf("shape_solid", "shape_corner", "shape_stroke", "shape_strokeWidth")
    if (attrs == null || (0 until attrs.attributeCount).none { attrs.getAttributeName(it) in names }) return
    var stroke = 0
    var strokeWidth = 0
    val shape = GradientDrawable()
    context.withAttr(attrs, "shape_solid") { shape.setColor(getColor(0, 0)) }
    context.withAttr(attrs, "shape_corner") { shape.cornerRadius = getDimension(0, 0f) }
    context.withAttr(attrs, "shape_stroke") { stroke = getColor(0, 0) }
    context.withAttr(attrs, "shape_strokeWidth") { strokeWidth = getDimensionPixelSize(0, 0) }
    if (strokeWidth > 0) shape.setStroke(strokeWidth, stroke)
    background = shape
}
