// Stand-in for Android-BLE 3.x (cn.com.heaton.blelibrary.ble): makes the app's device objects for scan results.
package cn.com.heaton.blelibrary.ble.model

abstract class BleFactory<T : BleDevice> {
    abstract fun create(address: String, name: String?): T
}
