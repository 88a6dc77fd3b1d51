/*
 * Runs as a coroutine against the current device. It reads the Wi-Fi state and, when Wi-Fi is off,
 * makes sure Wi-Fi power is off. It then syncs the date once per device and, if the device reports
 * check state 1, asks the server for the check type. The shared loading dialog is shown first and
 * dismissed on every return. curDevice must hold a device, or the first read throws.
 */
package com.daltario.ecg.service

import com.lxj.androidktx.core.toast
import com.daltario.ecg.api.Apis
import com.daltario.ecg.cmd.BleApis
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import net.torberex.library.base.widgets.loading.LoadingDialog

internal class BleDataServiceInitDeviceClosure(
        private val loading: AtomicReference<LoadingDialog?>,
        private val service: BleDataService
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.get()?.show()
        val devide = BleDataService.curDevice.value!!
        val isOpenWifi = BleApis.getWifiState(devide, service, service)
        // A null result means the state could not be read, so only a toast is shown.
        if (isOpenWifi == null) {
            service.toast("网络状态获取错误，请检查网络")
        } else {
            BleDataService.isWifiWorking.postValue(isOpenWifi)
            if (!isOpenWifi) {
                var powerState = BleApis.getWifiPowerState()
                // A -1 reading is retried once; a second -1 aborts the run.
                if (powerState == -1) {
                    powerState = BleApis.getWifiPowerState()
                    if (powerState == -1) {
                        loading.get()?.dismiss()
                        return
                    }
                }
                // Any positive power state must be closed first; a failed close aborts.
                if (powerState > 0) {
                    if (!BleApis.closeWifi()) {
                        loading.get()?.dismiss()
                        return
                    }
                }
                BleDataService.isWifiWorking.postValue(false)
                // Skipped when isStartCk is true or still has no value.
                if (BleDataService.isStartCk.value == false) {

                    BleDataService.curDevice.value?.let {
                        // The syncTime flag keeps the date from being sent twice to the same
                        // device object.
                        if(!it.syncTime){
                            it.syncTime=true
                            BleApis.syncDate()
                        }
                    }

                    val checkType = BleApis.getCkState()
                    if (checkType == 1) {
                        // For example, "aa:bb:01" becomes "AABB01".
                        val macStr = BleDataService.curDevice.value!!.bleAddress!!.replace(":", "").toUpperCase()
                        Apis.checkType().bindToLifecycle(service).subscribe(BleDataServiceInitDeviceSubscriber(service,macStr))
                    }

                }
            }
        }
        loading.get()?.dismiss()
    }
}
