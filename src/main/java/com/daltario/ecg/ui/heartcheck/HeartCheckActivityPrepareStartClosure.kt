/*
 * Runs, as a suspend block, the checks needed before an ECG recording starts on the connected
 * device. It shows a loading dialog, reads the WiFi state, and powers WiFi off if needed. It then
 * resumes a recording that is already running, or checks battery and TF storage before showing the
 * start dialog. Each return path dismisses the loading dialog first.
 */
package com.daltario.ecg.ui.heartcheck

import com.lxj.androidktx.core.toast
import com.lxj.xpopup.XPopup
import com.daltario.ecg.cmd.BleApis
import com.daltario.ecg.cmd.BleDataUtils
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.pop.EcgStartDialog
import com.daltario.ecg.ui.pop.OnEcgStartListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import net.torberex.library.base.app.AppManager
import net.torberex.library.base.widgets.loading.LoadingDialog

internal class HeartCheckActivityPrepareStartClosure(private val activity: HeartCheckActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val dialog = LoadingDialog.Builder(AppManager.instance.currentActivity())
            .setTipWord("正在加载")
            .create()
        dialog.show()
        // A null result means the state could not be read and leads to the network-error toast at
        // the end. True means the device is uploading over WiFi, so starting is refused.
        val isWifiWorking = BleApis.getWifiState(activity.device!!, activity, activity)
        if (isWifiWorking != null) {
            BleDataService.isWifiWorking.postValue(isWifiWorking)
            if (isWifiWorking) {
                XPopup.Builder(activity)
                    .asConfirm("提示", "设备正在通过WIFI上传数据，请稍后再试") {

                    }.show()
                dialog.dismiss()
                return
            }
            val wifiOn = BleApis.getWifiPowerState()
            // -1 aborts silently, and any positive value means WiFi power is on and must be closed
            // first. Zero and other negative values fall through.
            when {
                wifiOn == -1 -> {
                    dialog.dismiss()
                    return
                }
                wifiOn > 0 -> {
                    if (!BleApis.closeWifi()) {
                        dialog.dismiss()
                        activity.toast("WIFI关闭失败请重试")
                        return
                    }
                }
            }
            BleDataService.isWifiWorking.postValue(false)
            val ckState = BleApis.getCkState()
            // State 1 is treated as a recording already in progress: the start command is sent
            // again, skipping the battery, storage and start-dialog steps.
            if (ckState == 1) {
                BleDataService.isStartCk.postValue(true)
                activity.writeCmd(BleDataUtils.startXinDian())
                dialog.dismiss()
                return
            }
            val bt = BleApis.getBt()
            val tf = BleApis.getTF()
            if (bt < 10) {
                activity.toast("设备电量过低，请充电后再开始记录")
            } else if (tf < 307200) {
                // A negative TF reading is retried once, after closing WiFi and waiting 200 ms.
                // The new value is compared against the same 307200 threshold.
                if (tf < 0) {
                    val wifiClose = BleApis.closeWifi()
                    delay(200)
                    if (!wifiClose) {
                        activity.toast("设备存储空间不足，请先删除TF卡数据")
                    } else {
                        if (BleApis.getTF() < 307200) {
                            activity.toast("设备存储空间不足，请先删除TF卡数据")
                            dialog.dismiss()
                            return
                        }
                    }
                } else {
                    activity.toast("设备存储空间不足，请先删除TF卡数据")
                }
            } else {
                // Reached only with battery at least 10 and TF at least 307200. The flag chosen in
                // the dialog is passed on to startXindian.
                XPopup.Builder(activity).asCustom(EcgStartDialog.create(activity, object : OnEcgStartListener {
                    override fun onStart(flag: Int) {
                        activity.startXindian(true, flag)
                    }

                })).show()
            }
        } else {
            activity.toast("网络状态获取错误，请检查网络")
        }
        dialog.dismiss()
    }
}
