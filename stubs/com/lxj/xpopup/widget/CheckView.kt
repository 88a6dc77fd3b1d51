// Stand-in for XPopup 2.x (com.lxj.xpopup): a check mark drawn in the colour set by setColor.
package com.lxj.xpopup.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class CheckView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val path = Path()

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        path.reset()
        path.moveTo(width * .2f, height * .5f)
        path.lineTo(width * .45f, height * .75f)
        path.lineTo(width * .8f, height * .3f)
        canvas.drawPath(path, paint)
    }
}
