/*
 * A no-argument function object that captures the activity, record type, dialog text and record id
 * so it can run later. Types "40" and "6" use tab 1, "7" and "4" use tab 0, and other types do
 * nothing.
 */
package com.daltario.ecg.ui.heartcheck.data

import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.widget.QMUITabSegment
import com.daltario.ecg.R

// Refreshes the report list on the matching tab and asks whether to open the new report
internal class DataListActivityShowDialogClosure(private val type: String, private val activity: DataListActivity,
                                private val title: String, private val msg: String, private val recordId: String) : () -> Unit {
    override fun invoke() {
            if(type == "40" || type == "6"){
                // Acts only if this type's tab is selected; the cast requires mStack[1] to hold a
                // ReportStaticListFragment.
                if(activity.findViewById<QMUITabSegment>(R.id.mTabSegment).selectedIndex == 1){
                    (activity.mStack[1] as ReportStaticListFragment).refresh()
                    // The report is fetched only when the user confirms; cancelling leaves just
                    // the refreshed list.
                    XPopup.Builder(activity.context).asConfirm(title, msg) {
                        activity.getStaticReport(type,recordId, activity.context)
                    }.show()
                }
            }else if(type == "7"){
                if(activity.findViewById<QMUITabSegment>(R.id.mTabSegment).selectedIndex == 0){
                    (activity.mStack[0] as ReportListFragment).refresh()
                    XPopup.Builder(activity.context).asConfirm(title, msg) {
                        activity.getReport(recordId, activity.context)
                    }.show()
                }
            }else if(type == "4"){
                if(activity.findViewById<QMUITabSegment>(R.id.mTabSegment).selectedIndex == 0){
                    (activity.mStack[0] as ReportListFragment).refresh()
                    XPopup.Builder(activity.context).asConfirm(title, msg) {
                        // Type "4" opens through getReportData with the record id alone, unlike
                        // type "7".
                        activity.getReportData(recordId)
                    }.show()
                }
            }
    }

}
