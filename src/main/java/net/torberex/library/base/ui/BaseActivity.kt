/*
 * Base activity that sets a light status bar, scales resources to a 375-wide design, and registers
 * itself with AppManager from onCreate until onDestroy. Subclasses supply getLayoutId and
 * initView, and may override initTheme and initBeforeSetView, which run in a fixed order around
 * setContentView. Touch and key dispatch hide the soft keyboard on taps and gate the back key.
 * Top-level helpers build a LoadingDialog for progress callbacks.
 */
package net.torberex.library.base.ui

import android.app.Activity
import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent

import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.LogUtils
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.zhouyou.http.subsciber.IProgressDialog

import kotlin.properties.Delegates

import net.torberex.library.R
import net.torberex.library.base.app.AppManager
import net.torberex.library.base.app.BaseApplication
import net.torberex.library.base.ext.KeyBoardUtil
import net.torberex.library.base.widgets.loading.LoadingDialog

/**
 * Describe： Activity 基类
 */
abstract class BaseActivity : RxAppCompatActivity() {
    var context: Activity by Delegates.notNull()
    var baseApp: BaseApplication by Delegates.notNull()
    var isForeground = false
    override fun onCreate(savedInstanceState: Bundle?) {
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        baseApp = BaseApplication.baseApp
        context = this
        // initTheme runs before super.onCreate, so a theme set there is in place before the window
        // and views are created.
        initTheme()
        super.onCreate(savedInstanceState)
        initBeforeSetView()
        // The hooks run in this order: initTheme, super.onCreate, initBeforeSetView,
        // setContentView, then initView. A layout id of 0 skips setContentView, leaving the
        // subclass to set its own content in initView.
        val layoutId = getLayoutId()
        if (layoutId != 0) {
            setContentView(layoutId)
        }
        AppManager.getInstance().addActivity(this)
        initView(savedInstanceState)
    }

    open fun initTheme() {

    }

    abstract fun getLayoutId(): Int
    abstract fun initView(savedInstanceState: Bundle? = null)
    open fun initBeforeSetView() {

    }


    override fun getResources(): Resources {
        // Every resource lookup goes through AdaptScreenUtils.adaptWidth with a design width of
        // 375, so dimensions resolved from these resources follow that width.
        return AdaptScreenUtils.adaptWidth(super.getResources(), 375)
    }

    override fun onDestroy() {
        //? 检查当前activity是否在堆栈中，如果在，则移除
        AppManager.getInstance().finishActivity(this)
        LogUtils.d("onDestroy====" + javaClass.simpleName)
        super.onDestroy()
    }


    override fun finish() {
        super.finish()

        //? 关闭页面动画
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit)
    }


    /**
     * Activity.startActivity routes through this overload, so plain launches also get the open
     * animation, applied right after the launch call.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent, requestCode, options)

        //? 打开页面动画
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
    }

    //? 点击空白区域 自动隐藏软键盘
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only ACTION_UP is checked, and the event always goes on to super, so hiding the keyboard
        // never consumes the touch.
        if (ev != null && ev.action == MotionEvent.ACTION_UP) {
            val view = this.currentFocus
            if (KeyBoardUtil.isHideKeyboard(view, ev)) {
                KeyBoardUtil.hideKeyBoard(context, view)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every back key event is consumed by returning true. On ACTION_UP, onBackPressed runs
        // only when KeyBoardUtil reports zero invisible decor height.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                if (KeyBoardUtil.getDecorViewInvisibleHeight(this) == 0) {
                    onBackPressed() //? 软键盘弹出时不分发返回键
                }
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()

        // isForeground is true only between onResume and onPause.
        isForeground = true
    }

    override fun onPause() {
        isForeground = false
        super.onPause()
    }

}

fun Activity.newLoading(tip: String = "正在加载"): Dialog = LoadingDialog.Builder(this)
        .setTipWord(tip)
        .create()

/**
 * Each time the progress callback asks for its dialog, the lambda builds a new LoadingDialog.
 */
fun Activity.getLoading(tip: String = "正在加载") = IProgressDialog {
    newLoading(tip)
}

/**
 * The extension newLoading compiles to a static newLoading(Activity, String), which is the same
 * JVM signature as this function. JvmName gives Java callers a distinct name and avoids that
 * clash.
 */
@JvmName("newLoadingFor")
fun newLoading(activity: Activity, tip: String = "正在加载") = activity.newLoading(tip)

@JvmName("getLoadingFor")
fun getLoading(activity: Activity, tip: String = "正在加载") = activity.getLoading(tip)
