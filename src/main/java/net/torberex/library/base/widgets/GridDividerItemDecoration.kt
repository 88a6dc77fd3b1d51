/*
 * Item decoration that leaves space pixels to the right of and below each item and paints those
 * strips in one color.
 */
package net.torberex.library.base.widgets

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** 网格分割线：每个 item 右、下留 [space] 像素，以 [color] 填充 */
class GridDividerItemDecoration(private val space: Int, color: Int) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, space, space)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The right strip reaches down into the bottom gap, which fills the corner: with space
            // 4 and a child whose right is 100 and bottom is 50, it covers x from 100 to 104 and y
            // from top to 54.
            c.drawRect(child.right.toFloat(), child.top.toFloat(), (child.right + space).toFloat(), (child.bottom + space).toFloat(), paint)
            c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), (child.bottom + space).toFloat(), paint)
        }
    }
}
