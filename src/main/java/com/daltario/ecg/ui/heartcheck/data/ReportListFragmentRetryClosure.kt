/*
 * Retry handler that resets paging to 1 and reloads the report list.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.view.View

class ReportListFragmentRetryClosure(
    private val fragment: ReportListFragment
) : (View) -> Unit {
    override fun invoke(it: View) {
        fragment.page = 1
        fragment.getReportList()
    }
}
