/*
 * Lets the user pick an ECG report from one of two tabbed lists. initView builds the tab bar and
 * routes each tab selection to changeFragment. It then selects tab 0 so the first list appears on
 * start. changeFragment swaps the two fragments in a single transaction, and the lazily built
 * mStack array maps tab index to fragment.
 */
package com.daltario.ecg.ui.home.report

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.blankj.utilcode.util.AdaptScreenUtils
import com.qmuiteam.qmui.widget.QMUITabSegment
import com.daltario.ecg.R
import kotlinx.android.synthetic.main.activity_select_report_list.*
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.widgets.HeaderBar

/**
 * @desc 选择心电报告
 */
class SelectReportActivity : BaseActivity() {
    /**
     * Reuses a fragment the manager restored after recreation, found by the tag changeFragment
     * gives it when adding. A new one is created only if none is found, so no second copy is
     * stacked on the restored one.
     */
    private val reportListFragment: Fragment by lazy {
        supportFragmentManager.findFragmentByTag("SelectReportListFragment")
                ?: SelectReportListFragment.instance()
    }
    private val reportStaticListFragment: Fragment by lazy {
        supportFragmentManager.findFragmentByTag("SelectReportStaticListFragment")
                ?: SelectReportStaticListFragment.instance()
    }

    /**
     * Array order must match tab order: index 0 is the first tab added, index 1 the second.
     */
    private val mStack: Array<Fragment> by lazy {
        arrayOf(reportListFragment,reportStaticListFragment)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_select_report_list
    }

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<HeaderBar>(R.id.mHeaderBar).getRightImg().visibility = View.GONE
        mTabSegment.reset()
        mTabSegment.setTabTextSize(AdaptScreenUtils.pt2Px(14f))
        mTabSegment.setDefaultNormalColor(0xFF999999.toInt())
        mTabSegment.setDefaultSelectedColor(0xFF202020.toInt())
        // Only the selected tab's text is bold, and the null typeface keeps the default font.
        mTabSegment.setTypefaceProvider(object :QMUITabSegment.TypefaceProvider{
            override fun getTypeface(): Typeface? {
                return null
            }

            override fun isNormalTabBold(): Boolean {
                return false
            }

            override fun isSelectedTabBold(): Boolean {
                return true
            }

        })
        mTabSegment.setIndicatorDrawable(getDrawable(R.drawable.ic_news_indicator))
        mTabSegment.setMode(QMUITabSegment.MODE_FIXED)
        mTabSegment.addTab(QMUITabSegment.Tab("动态报告"))
        mTabSegment.addTab(QMUITabSegment.Tab("静态报告"))
        mTabSegment.addOnTabSelectedListener(object : QMUITabSegment.OnTabSelectedListener {
            override fun onTabReselected(index: Int) {
            }

            override fun onDoubleTap(index: Int) {
            }

            override fun onTabUnselected(index: Int) {
            }

            override fun onTabSelected(index: Int) {
                changeFragment(index)
            }
        })
        // Selecting tab 0 fires onTabSelected, which adds the first fragment; without this call
        // the content area stays empty.
        mTabSegment.selectTab(0)
        mTabSegment.selectedIndex
    }

    /**
     * 切换fragment
     */
    private fun changeFragment(index:Int){
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        // A fragment that is neither chosen nor added yet is left alone, so the second list loads
        // only when its tab is first opened.
        mStack.forEachIndexed { i, fragment ->
            if (index == i) {
                if (fragment.isAdded) {
                    fragmentTransaction.show(fragment)
                } else {
                    fragmentTransaction.add(R.id.mContent, fragment, fragment.javaClass.simpleName)
                }
                // The hidden fragment is capped at STARTED, so it pauses but keeps its view and
                // data, while the visible one may resume.
                fragmentTransaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
            } else {
                if (fragment.isAdded) {
                    fragmentTransaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED)
                    fragmentTransaction.hide(fragment)
                }
            }
        }
        // Commits even after state has been saved, accepting that this change may be lost.
        fragmentTransaction.commitAllowingStateLoss()
    }
}
