/*
 * Packs a server request to delete one named file for a device MAC into a no-argument function,
 * bound to the service lifecycle.
 */
package com.daltario.ecg.service

import com.daltario.ecg.api.Apis
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle

internal class BleDataServiceDelFileClosure(
    private val mac: String,
    private val fileName: String,
    private val service: BleDataService
) : () -> Unit {
    override fun invoke() {
        Apis.delFile(mac, fileName).bindToLifecycle(service)
            .subscribe()
    }
}
