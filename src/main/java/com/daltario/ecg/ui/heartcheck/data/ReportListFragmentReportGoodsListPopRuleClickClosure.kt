/*
 * Opens the rule page through WebViewActivity.startRule1 in the fragment's activity.
 */
package com.daltario.ecg.ui.heartcheck.data

import com.daltario.ecg.ui.WebViewActivity

/**
 * 显示规则
 */
class ReportListFragmentReportGoodsListPopRuleClickClosure(private val fragment: ReportListFragment) : () -> Unit {

    override fun invoke() {
        WebViewActivity.startRule1(fragment.requireActivity())
    }
}
