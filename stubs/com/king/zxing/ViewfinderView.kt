// Stand-in for zxing-lite 1.x (com.king.zxing.ViewfinderView): dims the preview around the scan frame.
package com.king.zxing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class ViewfinderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Only dims the area around the square and outlines it; zxing-lite's ViewfinderView also draws
     * corner marks and a moving laser line.
     */
    override fun onDraw(canvas: Canvas) {
        val size = minOf(width, height) * 0.625f
        val l = (width - size) / 2
        val t = (height - size) / 2
        paint.style = Paint.Style.FILL
        paint.color = 0x60000000
        canvas.drawRect(0f, 0f, width.toFloat(), t, paint)
        canvas.drawRect(0f, t + size, width.toFloat(), height.toFloat(), paint)
        canvas.drawRect(0f, t, l, t + size, paint)
        canvas.drawRect(l + size, t, width.toFloat(), t + size, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2 * resources.displayMetrics.density
        paint.color = Color.WHITE
        canvas.drawRect(l, t, l + size, t + size, paint)
    }
}
