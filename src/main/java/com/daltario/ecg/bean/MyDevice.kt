/*
 * BleDevice subclass that passes address and name to its constructor; the added fields default to
 * empty or false.
 */
package com.daltario.ecg.bean

import cn.com.heaton.blelibrary.ble.model.BleDevice

class MyDevice(
    private var address: String,
    var name: String,
    var nameInServer: String = "",
    var syncTime: Boolean = false,
    var isBind: Boolean = false
) : BleDevice(address, name)
