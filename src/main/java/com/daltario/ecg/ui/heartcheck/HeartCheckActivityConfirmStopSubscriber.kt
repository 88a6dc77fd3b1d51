/*
 * Handles a successful offset lookup by asking the user to confirm stopping monitoring. If the
 * returned diff is under 3600, a second prompt urges the user to continue. Stopping through
 * activity.stopCheck(mac) happens only after the needed confirmations.
 */
package com.daltario.ecg.ui.heartcheck

import com.lxj.xpopup.XPopup
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.CheckOffsetData
import com.zhouyou.http.subsciber.IProgressDialog

class HeartCheckActivityConfirmStopSubscriber(val activity: HeartCheckActivity, val mac: String, iProgressDialog: IProgressDialog) :
    RxSubscriber<CheckOffsetData>(
        activity,
        iProgressDialog
    ) {
    override fun onSucc(t: CheckOffsetData) {
        super.onSucc(t)
        // Only the confirm callback acts. The cancel lambda is empty, so dismissing the dialog
        // leaves monitoring running.
        XPopup.Builder(activity).asConfirm(
            "提示",
            "您确定要停止监测吗？",
            "取消",
            "确定",
            {
                // Under one hour of recording: ask the user to keep monitoring first
                if (t.diff < 3600) {
                    XPopup.Builder(activity).asConfirm(
                        "提示",
                        "您的监测时长还不足1小时，为提升动态心电数据准确性，请继续监测。",
                        "继续监测",
                        "结束监测",
                        {
                            // The confirm button here is the end-monitoring choice, so it stops
                            // anyway. Continuing does nothing.
                            activity.stopCheck(mac)
                        },
                        {
                        },
                        false,
                    ).show()
                } else {
                    // A diff of 3600 or more, such as exactly 3600, stops without the second
                    // prompt.
                    activity.stopCheck(mac)
                }
            },
            {
            },
            false,
        ).show()

    }
}
