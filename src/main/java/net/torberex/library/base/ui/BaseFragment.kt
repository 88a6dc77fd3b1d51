/*
 * Base fragment that inflates its layout, hides the soft keyboard on taps that reach the root
 * view, and splits resume handling into a one-time firstLoad and later nextLoad calls. initView
 * runs from onViewCreated after inflation. isForeground is set on resume, cleared on stop or hide,
 * and restored from isResumed when the fragment is shown again.
 */
package net.torberex.library.base.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import com.blankj.utilcode.util.LogUtils
import com.trello.rxlifecycle3.components.support.RxFragment

import net.torberex.library.base.ext.KeyBoardUtil

/**
 * Describe： Fragment 基类
 */
abstract class BaseFragment : RxFragment() {
    var isForeground = false//相对于fragment的生命周期
    protected val baseActivity by lazy {
        // On first access this throws if the fragment is detached or the host is not a
        // BaseActivity.
        requireActivity() as BaseActivity
    }
    private var isFirstLoad = true//是否第一次加载
    abstract fun getLayoutId(): Int

    open fun getTitle(): String {
        return ""
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View {
        // The layout is inflated with attachToRoot false, so the fragment manager adds the
        // returned view to the container itself.
        return inflater.inflate(getLayoutId(), container, false).apply {
            setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    if (event != null && event.action == MotionEvent.ACTION_UP) {
                        val view = requireActivity().currentFocus
                        if (KeyBoardUtil.isHideKeyboard(view, event)) {
                            KeyBoardUtil.hideKeyBoard(requireContext(), view)
                        }
                    }
                    // Returning false leaves the touch unconsumed, so the root view's own handling
                    // still runs.
                    return false
                }
            })
        }
    }

    protected abstract fun initView(view: View)

    //? 首次 onResume 时回调，用于加载数据到UI
    open fun firstLoad() {}

    open fun nextLoad() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView(view)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (hidden) {
            LogUtils.d(javaClass.simpleName + " hidden")
            isForeground = false
        } else isForeground = isResumed
    }

    override fun onResume() {
        super.onResume()
        this.isForeground = true
        LogUtils.d(javaClass.simpleName + " onResume")
        // isFirstLoad is kept per instance. The first onResume calls firstLoad, and every later
        // resume, such as returning from another activity, calls nextLoad.
        if (isFirstLoad) {
            isFirstLoad = false
            firstLoad()
        } else {
            nextLoad()
        }
    }

    override fun onStop() {
        // Foreground is cleared on stop, not on pause, so a paused but visible fragment still
        // counts as foreground.
        this.isForeground = false
        LogUtils.d(javaClass.simpleName + " onStop")
        super.onStop()
    }

}
