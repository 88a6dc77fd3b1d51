// Stand-in for StateLayout (com.lxj.statelayout): takes a view's place in its parent and shows either it
// or a loading, empty or error view; a tap on the error view shows loading and calls onRetry.
package com.lxj.statelayout

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

class StateLayout(context: Context) : FrameLayout(context) {
    private var contentView: View? = null
    private val loadingView: View = ProgressBar(context)
    private var emptyView: View = hint("暂无数据")
    private var errorView: View = hint("加载失败，点击重试")

    init {
        addView(loadingView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(emptyView)
        addView(errorView)
        show(null)
    }

    private fun hint(text: String) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
    }

    fun config(emptyLayout: Int = 0, errorLayout: Int = 0, onRetry: ((View) -> Unit)? = null): StateLayout {
        if (emptyLayout != 0) emptyView = replace(emptyView, emptyLayout)
        if (errorLayout != 0) errorView = replace(errorView, errorLayout)
        if (onRetry != null) errorView.setOnClickListener {
            showLoading()
            onRetry(it)
        }
        return this
    }

    private fun replace(old: View, layoutId: Int): View {
        val view = LayoutInflater.from(context).inflate(layoutId, this, false)
        view.visibility = old.visibility
        addView(view, indexOfChild(old))
        removeView(old)
        return view
    }

    fun wrap(view: View?): StateLayout {
        if (view == null) return this
        val parent = view.parent as ViewGroup?
        val index = parent?.indexOfChild(view) ?: 0
        val params = view.layoutParams
        parent?.removeView(view)
        addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        if (params != null) parent?.addView(this, index, params) else parent?.addView(this, index)
        contentView = view
        show(view)
        return this
    }

    fun showContent() = show(contentView)
    fun showLoading() = show(loadingView)
    fun showEmpty() = show(emptyView)
    fun showError() = show(errorView)

    private fun show(view: View?) {
        for (i in 0 until childCount) getChildAt(i).visibility = if (getChildAt(i) == view) VISIBLE else GONE
    }
}
