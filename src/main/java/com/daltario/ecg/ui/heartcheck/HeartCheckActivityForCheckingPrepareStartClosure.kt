/*
 * Runs as a suspend block that checks the device before an ECG recording starts, with a loading
 * dialog shown the whole time. It asks BleApis in turn for the WiFi upload state, the WiFi power,
 * the recording state, the battery and the storage. Each failed check dismisses the dialog and
 * returns early. A recording state of 1 resumes data streaming at once, while a fresh start ends
 * by opening CkeckEcgStartDialog.
 */
package com.daltario.ecg.ui.heartcheck

import com.lxj.androidktx.core.toast
import com.lxj.xpopup.XPopup
import com.daltario.ecg.cmd.BleApis
import com.daltario.ecg.cmd.BleDataUtils
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.pop.CkeckEcgStartDialog
import kotlinx.coroutines.CoroutineScope
import net.torberex.library.base.app.AppManager
import net.torberex.library.base.widgets.loading.LoadingDialog

internal class HeartCheckActivityForCheckingPrepareStartClosure(
    private val checking: HeartCheckActivityForChecking
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val loading =
            LoadingDialog.Builder(AppManager.getInstance().currentActivity()).setTipWord("正在加载")
                .create()
        loading.show()
        // A null result means the query itself failed, which differs from false (not uploading);
        // checking.device must be non-null here or the !! throws.
        val isWifiWorking = BleApis.getWifiState(checking.device!!, checking, checking)
        if (isWifiWorking == null) {
            checking.toast("网络状态获取错误，请检查网络")
            loading.dismiss()
            return
        }
        // The WiFi state is posted before branching, so BleDataService observers get it even when
        // the flow stops at the upload prompt.
        BleDataService.isWifiWorking.postValue(isWifiWorking)
        if (isWifiWorking) {
            //当前是wifi上传状态
            XPopup.Builder(checking).asConfirm("提示", "设备正在通过WIFI上传数据，请稍后再试") {

            }.show()
            loading.dismiss()
            return
        } else {
            //当前不在wifi上传状态
            //查看wifi电源是否打开
            val checkWifiPower = BleApis.getWifiPowerState()
            // A value of -1 aborts silently with no toast, any positive value needs closeWifi to
            // succeed before going on, and 0 goes straight on.
            if (checkWifiPower == -1) {
                loading.dismiss()
                return
            } else if (checkWifiPower > 0) {
                val closeWifi = BleApis.closeWifi()
                if (!closeWifi) {
                    loading.dismiss()
                    checking.toast("WIFI关闭失败请重试")
                    return
                }
            }
            // Reached only when WiFi is not uploading and its power was already off or was closed.
            BleDataService.isWifiWorking.postValue(false)
        }
        val checkCkState = BleApis.getCkState()
        // State 1 sets the start flag and rewrites the start-streaming command, skipping the
        // battery, storage and confirmation steps below.
        if (checkCkState == 1) {
            BleDataService.isStartCk.postValue(true)

            val startXinDian = BleDataUtils.startXinDian()
            checking.writeCmd(startXinDian)
            loading.dismiss()
            return
        }
        val bt = BleApis.getBt()
        val tf = BleApis.getTF()
        // Battery is checked before storage: a reading of 9 shows the low-battery toast, and 10
        // passes.
        if (bt < 10) {
            checking.toast("设备电量过低，请充电后再开始记录")
            loading.dismiss()
            return
        }
        // Storage below 307200 blocks the start, so 307199 fails and 307200 passes.
        if (tf < 307200) {
            checking.toast("设备存储空间不足，请先删除TF卡数据")
            loading.dismiss()
            return
        }
        // Once every check passes, the actual start is left to the dialog's listener, which is
        // given checking.
        XPopup.Builder(checking).asCustom(
            CkeckEcgStartDialog.create(checking, HeartCheckActivityForCheckingEcgStartListener(checking))
        )
            .show()
        loading.dismiss()
    }
}
