/*
 * Handles the result of sending a report for analysis. Success shows a toast and reloads the list
 * from page 1. Failure only shows a failure toast and does not call super.onFail.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.content.Context
import com.lxj.androidktx.core.toast
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class ReportStaticListFragmentSendReportStaticToDocClosure(
    private val fragment: ReportStaticListFragment,
    context: Context, dialog: IProgressDialog
) : RxSubscriber<String>(context, dialog) {
    override fun onSucc(t: String) {
        fragment.toast("发送成功")
        //刷新
        fragment.page = 1
        fragment.getReportList()
    }

    override fun onFail(code: Int, msg: String) {
        fragment.toast("申请分析失败")
    }


}
