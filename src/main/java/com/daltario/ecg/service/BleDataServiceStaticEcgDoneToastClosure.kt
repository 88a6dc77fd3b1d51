/*
 * Shows the static ECG completion toast, using the service as context.
 */
package com.daltario.ecg.service

import com.lxj.androidktx.core.toast

internal class BleDataServiceStaticEcgDoneToastClosure(private val service: BleDataService) : () -> Unit {
    override fun invoke() {
        service.toast("静态心电检测完成")
    }
}
