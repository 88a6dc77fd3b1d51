/*
 * Runs once a device link exists and tries to enable its notifications. On failure it schedules
 * another openNotify on the UI thread, up to three retries, and then disconnects every device. On
 * success it announces and publishes the device as current. A bound device is then initialized
 * directly, and an unbound one only after authentication succeeds.
 */
package com.daltario.ecg.service

import com.lxj.androidktx.core.runOnUIThread
import com.lxj.androidktx.core.toast
import com.daltario.ecg.EcgApp
import com.daltario.ecg.bean.MyDevice
import com.daltario.ecg.cmd.BleApis

import kotlinx.coroutines.CoroutineScope

internal class BleDataServiceOpenNotifyClosure(
    private val device: MyDevice,
    private val service: BleDataService
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val notifyEnabled = BleApis.enableNotify(device)
        if (!notifyEnabled) {
            // The counter lives on the service so it survives across retries. Values 0, 1 and 2
            // allow another attempt, so a fourth failure in a row takes the disconnect branch.
            if (service.enableNotifyRetryCount < 3) {
                service.enableNotifyRetryCount += 1
                scope.runOnUIThread { service.openNotify(device) }
            } else {
                // Reset here and on success so the next connection starts with the full three
                // retries.
                service.enableNotifyRetryCount = 0
                service.ble.disconnectAll()
            }
        } else {//成功连接
            scope.runOnUIThread {
                if (EcgApp.isForeground(service))
                    service.toast("设备${device.nameInServer}已连接")
            }
            // postValue lets this suspend function publish from a non-main thread.
            BleDataService.curDevice.postValue(device)
            service.enableNotifyRetryCount = 0
            if (device.isBind) {//已绑定
                service.initDevice()
            } else {
                if (BleApis.startAuth()) {//未绑定 发送认证
                    service.initDevice()
                } else {
                    scope.runOnUIThread { service.toast("设备连接失败,请重试") }
                }
            }
        }
    }
}
