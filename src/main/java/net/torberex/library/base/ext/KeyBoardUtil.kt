/*
 * Soft-keyboard helpers: a hit test that tells whether a touch falls outside an EditText, a hide
 * call, and an estimate of how much of the window the keyboard covers.
 */
package net.torberex.library.base.ext

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyBoardUtil {

    /** 点击位置不在当前输入框内时应隐藏软键盘 */
    fun isHideKeyboard(view: View?, event: MotionEvent): Boolean {
        if (view !is EditText) return false
        val location = IntArray(2)
        view.getLocationInWindow(location)
        val left = location[0]
        val top = location[1]
        // The bounds are exclusive, so a touch exactly on an edge counts as outside; a null view
        // or a non-EditText gives false.
        return !(event.x > left && event.x < left + view.width && event.y > top && event.y < top + view.height)
    }

    fun hideKeyBoard(context: Context, view: View?) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /** 软键盘弹出时被遮住的高度，0 表示未弹出 */
    fun getDecorViewInvisibleHeight(activity: Activity): Int {
        val decorView = activity.window.decorView
        val rect = Rect()
        decorView.getWindowVisibleDisplayFrame(rect)
        val delta = Math.abs(decorView.bottom - rect.bottom)
        // Gaps up to a fifth of the root height count as no keyboard: with a 2000 px root, a gap
        // of 300 gives 0 and a gap of 800 gives 800.
        return if (delta <= decorView.rootView.height / 5) 0 else delta
    }
}
