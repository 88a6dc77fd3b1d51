// Stand-in for Android-BLE 3.x (cn.com.heaton.blelibrary.ble): scan callback.
package cn.com.heaton.blelibrary.ble.callback

abstract class BleScanCallback<in T> {
    abstract fun onLeScan(device: T, rssi: Int, scanRecord: ByteArray?)

    open fun onStart() {}

    open fun onStop() {}

    open fun onScanFailed(errorCode: Int) {}
}
