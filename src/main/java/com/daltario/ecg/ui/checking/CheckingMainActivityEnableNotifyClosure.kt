/*
 * Suspending step for one device: it enables BLE notifications, publishes the device as
 * BleDataService's current device, and then syncs the date.
 */
package com.daltario.ecg.ui.checking

import com.daltario.ecg.bean.MyDevice
import com.daltario.ecg.cmd.BleApis
import com.daltario.ecg.service.BleDataService
import kotlinx.coroutines.CoroutineScope

class CheckingMainActivityEnableNotifyClosure(private val device: MyDevice) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val notifyEnabled = BleApis.enableNotify(device)
        // The device is posted even when enabling notifications fails.
        BleDataService.curDevice.postValue(device)
        // Only sync the date once notifications are enabled
        if (notifyEnabled) {
            BleApis.syncDate()
        }
    }
}
