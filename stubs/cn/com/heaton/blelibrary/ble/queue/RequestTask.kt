// Stand-in for Android-BLE 3.x (cn.com.heaton.blelibrary.ble): a queued write to a device.
package cn.com.heaton.blelibrary.ble.queue

class RequestTask private constructor(val address: String?, val data: ByteArray) {
    companion object {
        fun newWriteTask(address: String?, data: ByteArray) = RequestTask(address, data)
    }
}
