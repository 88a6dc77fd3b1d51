// Stand-in for QMUI 1.x QMUITabSegment (com.qmuiteam.qmui.widget; the served qmui 2.1.0 lacks it):
// a horizontal row of text tabs with an indicator under the selected one, optionally bound to a ViewPager.
package com.qmuiteam.qmui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

class QMUITabSegment @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {

    class Tab(val text: CharSequence?)

    interface TypefaceProvider {
        fun isNormalTabBold(): Boolean
        fun isSelectedTabBold(): Boolean
        fun getTypeface(): Typeface?
    }

    interface OnTabSelectedListener {
        fun onTabSelected(index: Int)
        fun onTabUnselected(index: Int)
        fun onTabReselected(index: Int)
        fun onDoubleTap(index: Int)
    }

    private val container = LinearLayout(context)
    private val tabs = ArrayList<Tab>()
    private val listeners = ArrayList<OnTabSelectedListener>()
    private var normalColor = Color.GRAY
    private var selectedColor = Color.BLACK
    private var textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics).toInt()
    private var typefaceProvider: TypefaceProvider? = null
    private var indicator: Drawable? = null
    private var indicatorWidthAdjustContent = true
    private var viewPager: ViewPager? = null

    var selectedIndex = -1
        private set

    /** [MODE_FIXED]: tabs share the width; otherwise they keep their width and scroll. */
    var mode = MODE_FIXED
        @JvmName("changeMode") set(value) {
            field = value
            notifyDataChanged()
        }

    init {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        setWillNotDraw(false)
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun setDefaultNormalColor(color: Int) { normalColor = color; refresh() }
    fun setDefaultSelectedColor(color: Int) { selectedColor = color; refresh() }
    fun setTabTextSize(size: Int) { textSize = size; refresh() }
    fun setTypefaceProvider(provider: TypefaceProvider?) { typefaceProvider = provider; refresh() }
    fun setIndicatorDrawable(drawable: Drawable?) { indicator = drawable; invalidate() }
    fun setIndicatorWidthAdjustContent(adjust: Boolean) { indicatorWidthAdjustContent = adjust; invalidate() }
    fun addOnTabSelectedListener(listener: OnTabSelectedListener) { listeners.add(listener) }

    fun addTab(tab: Tab): QMUITabSegment {
        tabs.add(tab)
        container.addView(tabView(tabs.size - 1))
        refresh()
        return this
    }

    fun reset() {
        tabs.clear()
        container.removeAllViews()
        selectedIndex = -1
    }

    fun notifyDataChanged() {
        container.removeAllViews()
        tabs.indices.forEach { container.addView(tabView(it)) }
        refresh()
    }

    fun selectTab(index: Int) {
        if (index !in tabs.indices) return
        if (index == selectedIndex) {
            listeners.forEach { it.onTabReselected(index) }
            return
        }
        val old = selectedIndex
        selectedIndex = index
        refresh()
        if (old >= 0) listeners.forEach { it.onTabUnselected(old) }
        listeners.forEach { it.onTabSelected(index) }
        viewPager?.let { if (it.currentItem != index) it.currentItem = index }
    }

    fun setupWithViewPager(viewPager: ViewPager?, useAdapterTitle: Boolean = true) {
        this.viewPager = viewPager ?: return
        if (useAdapterTitle) {
            reset()
            viewPager.adapter?.let { adapter -> for (i in 0 until adapter.count) addTab(Tab(adapter.getPageTitle(i))) }
        }
        // Only page selection is followed here; QMUI also watches the adapter's data and rebuilds
        // the tabs when it changes, which this stub does not do.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = selectTab(position)
        })
        selectTab(viewPager.currentItem)
    }

    private fun tabView(index: Int) = TextView(context).apply {
        text = tabs[index].text
        gravity = Gravity.CENTER
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, 0, pad, 0)
        // Only single clicks are handled, so onDoubleTap is never called in this stub, unlike
        // QMUI, which reports a double tap on a tab to its listeners.
        setOnClickListener { selectTab(index) }
        layoutParams = if (mode == MODE_FIXED) LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
        else LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
    }

    private fun refresh() {
        for (i in 0 until container.childCount) {
            val tv = container.getChildAt(i) as TextView
            val selected = i == selectedIndex
            tv.setTextColor(if (selected) selectedColor else normalColor)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            val bold = typefaceProvider?.let { if (selected) it.isSelectedTabBold() else it.isNormalTabBold() } ?: false
            tv.typeface = Typeface.create(typefaceProvider?.getTypeface(), if (bold) Typeface.BOLD else Typeface.NORMAL)
            tv.isSelected = selected
        }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val tv = container.getChildAt(selectedIndex) as? TextView ?: return
        val d = indicator ?: ColorDrawable(selectedColor)
        val h = if (d.intrinsicHeight > 0) d.intrinsicHeight else (2 * resources.displayMetrics.density).toInt()
        var left = tv.left
        var right = tv.right
        if (indicatorWidthAdjustContent) {
            val w = tv.paint.measureText(tv.text.toString()).toInt()
            left = (tv.left + tv.right - w) / 2
            right = left + w
        }
        d.setBounds(left, height - h, right, height)
        d.draw(canvas)
    }

    companion object {
        /**
         * Only MODE_FIXED is defined in this stub; QMUI also defines MODE_SCROLLABLE as 0, and
         * here any other value gives scrolling tabs.
         */
        const val MODE_FIXED = 1
    }
}
