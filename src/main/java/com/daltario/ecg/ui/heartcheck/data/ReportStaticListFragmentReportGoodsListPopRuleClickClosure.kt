/*
 * Opens the rule page via WebViewActivity.startRule1 on the fragment's activity; requireActivity
 * throws if the fragment is detached.
 */
package com.daltario.ecg.ui.heartcheck.data

import com.daltario.ecg.ui.WebViewActivity

/**** 规则 ****/
internal class ReportStaticListFragmentReportGoodsListPopRuleClickClosure(private val fragment: ReportStaticListFragment) :
    () -> Unit {
    override fun invoke() {

        WebViewActivity.startRule1(fragment.requireActivity())

    }

}
