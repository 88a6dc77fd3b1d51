// Stand-in for Android-BLE 3.x (cn.com.heaton.blelibrary.ble): connection callback.
package cn.com.heaton.blelibrary.ble.callback

abstract class BleConnectCallback<in T> {
    abstract fun onConnectionChanged(device: T)

    open fun onReady(device: T) {}

    open fun onConnectException(device: T, errorCode: Int) {}
}
