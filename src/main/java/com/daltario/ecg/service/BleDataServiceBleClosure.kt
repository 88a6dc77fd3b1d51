/*
 * Returns the shared EcgApp.ble instance each time this function value is invoked.
 */
package com.daltario.ecg.service

import cn.com.heaton.blelibrary.ble.Ble
import com.daltario.ecg.EcgApp
import com.daltario.ecg.bean.MyDevice

internal object BleDataServiceBleClosure : () -> Ble<MyDevice> {
    override fun invoke(): Ble<MyDevice> {
        return EcgApp.ble
    }
}
