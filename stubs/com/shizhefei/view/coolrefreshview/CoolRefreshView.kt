// Stand-in for CoolRefreshView (com.shizhefei.view.coolrefreshview): a pull-to-refresh container; pulling the
// content down past a threshold, or setRefreshing(true), starts refreshing and tells the pull listeners.
package com.shizhefei.view.coolrefreshview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar

class CoolRefreshView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val listeners = ArrayList<SimpleOnPullListener>()
    private val indicator = ProgressBar(context).apply { visibility = GONE }
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val pullDistance = 64 * resources.displayMetrics.density
    private var downY = 0f

    var isRefreshing = false
        set(value) {
            if (field == value) return
            field = value
            indicator.visibility = if (value) VISIBLE else GONE
            if (value) listeners.toList().forEach { it.onRefreshing(this) }
        }

    @JvmName("setRefreshingState")
    fun setRefreshing(refreshing: Boolean) {
        isRefreshing = refreshing
    }

    fun addOnPullListener(listener: SimpleOnPullListener) {
        listeners.add(listener)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        addView(indicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downY = ev.y
        return ev.actionMasked == MotionEvent.ACTION_MOVE && ev.y - downY > touchSlop &&
            (0 until childCount).none { getChildAt(it).canScrollVertically(-1) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) downY = event.y
        if (event.actionMasked == MotionEvent.ACTION_UP && event.y - downY > pullDistance) isRefreshing = true
        return true
    }
}
