/*
 * View helpers for button enabling, click throttling, hidden multi-tap triggers, HTML loading and
 * IME search. The click helpers keep their state in top-level variables, so every view using them
 * shares one counter and one flag.
 */
package net.torberex.library.base.ext

import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import com.blankj.utilcode.util.LogUtils
import net.torberex.library.base.widgets.DefaultTextWatcher

/**
 * One tap counter for all clickWithCount views.
 */
var _count = 0


/**
 * One flag for all clickNow views: a click on one view also blocks the others until the reset
 * runs.
 */
var _viewClickFlag = false

var _clickFlagRunnable = Runnable {
    _viewClickFlag = false
}

var _clickRunnable = Runnable {
    _count = 0
    LogUtils.d("恢复 count = $_count")
}


/**
 * Recomputes isEnabled from method on every text change in et.
 */
fun View.enable(et: EditText, method: () -> Boolean) {
    et.addTextChangedListener(
        object : DefaultTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                isEnabled = method()
            }

        }
    )
}


/**
 * 拦截多次点击事件
 */
fun View.clickNow(action: (it: View) -> Unit) {
    // Only the first click runs action. Each click, including swallowed ones, pushes the reset 350
    // ms further out, so steady tapping stays blocked.
    setOnClickListener {
        if (!_viewClickFlag) {
            _viewClickFlag = true
            action.invoke(it)
        }
        removeCallbacks(_clickFlagRunnable)
        postDelayed(_clickFlagRunnable, 350)
    }
}

/**
 * 隐藏 count 次点击
 */
fun View.clickWithCount(count: Int, action: (it: View) -> Unit) {
    // With count 5, clicks 1 to 5 raise _count to 5 and the 6th click runs action. A gap over 1000
    // ms resets the counter to 0.
    setOnClickListener {
        removeCallbacks(_clickRunnable)
        if (_count == count) {
            action.invoke(it)
            _count = 0
        } else {
            ++_count
            LogUtils.d("count = $_count")
            postDelayed(_clickRunnable, 1000L)
        }
    }
}

/**
 * webView 加载html
 */
fun WebView.loadHtml(data: String) {
    // Passing null as the base URL and history URL loads the string directly as UTF-8 HTML.
    loadDataWithBaseURL(null, data, "text/html", "UTF-8", null)
}





/**
 * ime_search
 * EditText
 */
fun EditText.search(method: () -> Unit) {
    // Returns false, so the editor action is not consumed.
    setOnEditorActionListener { v, actionId, event ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            method()
        }
        false
    }
}
