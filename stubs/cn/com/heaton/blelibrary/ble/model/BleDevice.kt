// Stand-in for Android-BLE 3.x (cn.com.heaton.blelibrary.ble): a scanned peripheral and its link state.
package cn.com.heaton.blelibrary.ble.model

open class BleDevice(val bleAddress: String, val bleName: String) {
    internal var connectionState = DISCONNECTED

    val isConnected get() = connectionState == CONNECTED
    val isDisconnected get() = connectionState == DISCONNECTED

    internal companion object {
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
    }
}
