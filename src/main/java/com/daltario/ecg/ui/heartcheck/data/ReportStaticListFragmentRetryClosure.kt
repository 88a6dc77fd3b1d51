/*
 * Retry action that ignores the given view, resets paging to 1 and reloads the report list.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.view.View

class ReportStaticListFragmentRetryClosure(private val fragment: ReportStaticListFragment) : (View) -> Unit {
    override fun invoke(v: View) {
        fragment.page = 1
        fragment.getReportList()
    }

}
