/*
 * Handles a successful check-offset response by asking the user to confirm stopping monitoring. If
 * the returned diff is below 3600, a second dialog must also be confirmed, and only then is
 * fragment.stopCheck(mac) called. Every cancel button does nothing.
 */
package com.daltario.ecg.ui.main

import android.content.Context

import com.lxj.xpopup.XPopup
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.CheckOffsetData
import com.zhouyou.http.subsciber.IProgressDialog

class MainHomeFragmentCheckOffsetSubscriber(
    private val fragment: MainHomeFragment,
    private val mac: String,
    context: Context,
    dialog: IProgressDialog
) : RxSubscriber<CheckOffsetData>(context, dialog) {
    override fun onSucc(t: CheckOffsetData) {
        super.onSucc(t)
        XPopup.Builder(fragment.requireContext())
            .asConfirm("提示",
                "您确定要停止监测吗？",
                "取消",
                "确定", {
                    // Monitoring shorter than one hour: ask once more before stopping
                    if (t.diff < 3600) {
                        // For example, a diff of 1800 opens this dialog, while a diff of 3600
                        // skips it and stops at once.
                        XPopup.Builder(fragment.requireContext())
                            .asConfirm("提示",
                                "您的监测时长还不足1小时，为提升动态心电数据准确性，请继续监测。",
                                "继续监测",
                                "结束监测", {
                                    // This runs from the "结束监测" (end monitoring) confirm button,
                                    // not from the "继续监测" (continue) button.
                                    fragment.stopCheck(mac)
                                },
                                {

                                },
                                false)
                            .show()
                    }else{
                        fragment.stopCheck(mac)
                    }
                },
                {

                },
                false)
            .show()
    }
}
