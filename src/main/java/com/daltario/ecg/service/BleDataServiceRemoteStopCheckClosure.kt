/*
 * Packs a remote stop-check request for one device MAC into a no-argument function, with the
 * subscription bound to the service lifecycle.
 */
package com.daltario.ecg.service

import com.daltario.ecg.api.Apis
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle

internal class BleDataServiceRemoteStopCheckClosure(
    private val mac: String,
    private val service: BleDataService
) : () -> Unit {
    override fun invoke() {
        //                        远程命令停止实时检测心电
        Apis.stopCheck(
            mac
        ).bindToLifecycle(service)
            .subscribe()
    }
}
