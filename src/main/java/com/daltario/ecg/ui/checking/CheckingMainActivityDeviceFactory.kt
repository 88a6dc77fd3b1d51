/*
 * Has the BLE library create MyDevice instances for each address it reports, replacing a null name
 * with an empty string.
 */
package com.daltario.ecg.ui.checking

import cn.com.heaton.blelibrary.ble.model.BleDevice
import cn.com.heaton.blelibrary.ble.model.BleFactory

import com.daltario.ecg.bean.MyDevice

class CheckingMainActivityDeviceFactory : BleFactory<BleDevice>() {
    override fun create(address: String, name: String?) =
        MyDevice(address, name ?: "")
}
