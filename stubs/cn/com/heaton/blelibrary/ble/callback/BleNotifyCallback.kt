// Stand-in for Android-BLE 3.x (cn.com.heaton.blelibrary.ble): notification callback.
package cn.com.heaton.blelibrary.ble.callback

import android.bluetooth.BluetoothGattCharacteristic

abstract class BleNotifyCallback<in T> {
    abstract fun onChanged(device: T, characteristic: BluetoothGattCharacteristic)

    open fun onNotifySuccess(device: T?) {}
}
