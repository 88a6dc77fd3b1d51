/*
 * Prepares the device's wifi module, then joins the saved network before starting an update. The
 * order is power, pairing mode, join, then doUpdate, and it stops with a message at the first step
 * that fails.
 */
package com.daltario.ecg.ui.heartcheck

import com.blankj.utilcode.util.LogUtils
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.daltario.ecg.cmd.BleApis
import kotlinx.coroutines.CoroutineScope

internal suspend fun DataMgrFragment.connectToWifi(scope: CoroutineScope) {
    loading.show()
    val isOn = BleApis.getWifiPowerState()
    // A nonzero power state means the module is already powered, so it is closed and reopened.
    // Because of &&, openWifi is skipped if closing fails.
    val isOpen = if (isOn != 0) {
        LogUtils.d("wifi 模块上电, 做重启操作")
        BleApis.closeWifi() && BleApis.openWifi()
    } else {
        LogUtils.d("wifi 模块未上电，打开wifi")
        BleApis.openWifi()
    }
    // Every failure path dismisses the loading dialog itself before returning.
    if (!isOpen) {
        loading.dismiss()
        toast("wifi启动失败请重试")
        return
    }
    if (!BleApis.openWifiMode()) {
        LogUtils.d("wifi 进入配网模式=失败")
        toast("wifi开启配网模式失败，请重试")
        loading.dismiss()
        return
    }
    // Missing saved credentials fall back to empty strings, which are still sent to the device.
    val wifiName = scope.sp().getString("wifi_name", "") ?: ""
    val wifiPwd = scope.sp().getString("wifi_psw", "") ?: ""
    val isConnected = BleApis.connectToWifi(wifiName, wifiPwd)
    if (!isConnected) {
        loading.dismiss()
        // A failed join opens the wifi settings dialog so the user can change the details.
        showWifiSetDialog()
        return
    }
    doUpdate()
}
