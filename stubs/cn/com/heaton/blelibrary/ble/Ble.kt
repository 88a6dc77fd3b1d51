// Stand-in for Android-BLE 3.x (cn.com.heaton.blelibrary.ble): the library's entry point. There is no
// radio: scan, connect, notify and writes reach the simulated recorders of standin.recorder. Callbacks
// come on the main thread (posted to a main-looper Handler); notifications come in 20-byte pieces.
package cn.com.heaton.blelibrary.ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import cn.com.heaton.blelibrary.ble.model.BleFactory
import cn.com.heaton.blelibrary.ble.queue.RequestTask
import java.util.UUID
import standin.recorder.SimulatedRecorder

@Suppress("UNCHECKED_CAST")
class Ble<T : BleDevice> private constructor(private val context: Context) {

    class Options {
        /**
         * logBleEnable, throwBleException, autoConnect and isIgnoreRepeat are stored but never
         * read in this stub, so a lost recorder is never reconnected by itself. In the library,
         * these options turn on logging, exceptions, automatic reconnection and the filtering of
         * repeated scan results.
         */
        var logBleEnable = false
        var throwBleException = false
        var autoConnect = false
        var connectTimeout = 10 * 1000L
        var scanPeriod = 10 * 1000L
        var isIgnoreRepeat = false
        internal var serviceUuid: UUID? = null
        internal var writeUuid: UUID? = null
        internal var notifyUuid: UUID? = null
        internal var factory: BleFactory<*>? = null

        fun setUuidService(uuid: UUID) = apply { serviceUuid = uuid }

        fun setUuidWriteCha(uuid: UUID) = apply { writeUuid = uuid }

        fun setUuidNotifyCha(uuid: UUID) = apply { notifyUuid = uuid }

        fun setFactory(factory: BleFactory<*>) = apply { this.factory = factory }

        /** The library keeps one instance per application: every create() returns it. */
        fun <T : BleDevice> create(context: Context, callback: InitCallback): Ble<T> {
            val app = context.applicationContext
            if (instance?.context !== app) instance = Ble<BleDevice>(app)
            callback.success()
            return instance as Ble<T>
        }
    }

    interface InitCallback {
        fun success()
        fun failed(failedCode: Int)
    }

    companion object {
        private const val REQUEST_ENABLE_BT = 1
        private const val NOTIFY_SIZE = 20
        private val options = Options()
        private var instance: Ble<*>? = null

        fun options() = options
    }

    private val handler = Handler(Looper.getMainLooper())
    private var scanCallback: BleScanCallback<T>? = null
    private val stopScanTask = Runnable { stopScan() }
    private val connectCallbacks = HashMap<String, BleConnectCallback<T>>()
    private val notifyCallbacks = HashMap<String, BleNotifyCallback<T>>()

    val connectedDevices = arrayListOf<T>()

    var isScanning = false
        private set

    val isBleEnable: Boolean
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.isEnabled == true

    fun turnOnBlueTooth(activity: Activity) {
        activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT)
    }

    fun startScan(callback: BleScanCallback<T>) {
        if (isScanning) return
        isScanning = true
        scanCallback = callback
        callback.onStart()
        handler.postDelayed({
            SimulatedRecorder.devices.filter { !it.linked }.forEach {
                if (scanCallback === callback) callback.onLeScan(newDevice(it.address, it.name), it.rssi, it.advertisement())
            }
        }, 200)
        handler.postDelayed(stopScanTask, options.scanPeriod)
    }

    fun stopScan() {
        val callback = scanCallback ?: return
        scanCallback = null
        isScanning = false
        handler.removeCallbacks(stopScanTask)
        callback.onStop()
    }

    private fun newDevice(address: String, name: String?) =
        (options.factory?.create(address, name) ?: BleDevice(address, name ?: "")) as T

    fun connect(device: T, callback: BleConnectCallback<T>) {
        val address = device.bleAddress
        connectCallbacks[address] = callback
        device.connectionState = BleDevice.CONNECTING
        handler.post { callback.onConnectionChanged(device) }
        val recorder = SimulatedRecorder.find(address)
        if (recorder == null || recorder.linked) {
            handler.postDelayed({
                if (connectCallbacks[address] !== callback) return@postDelayed
                connectCallbacks.remove(address)
                device.connectionState = BleDevice.DISCONNECTED
                callback.onConnectException(device, 0)
                callback.onConnectionChanged(device)
            }, options.connectTimeout)
            return
        }
        handler.postDelayed({
            if (connectCallbacks[address] !== callback || recorder.linked) return@postDelayed
            recorder.attach({ notify(device, it) }, { handler.post { lost(address) } })
            device.connectionState = BleDevice.CONNECTED
            connectedDevices.add(device)
            callback.onConnectionChanged(device)
            callback.onReady(device)
        }, 150)
    }

    fun disconnect(device: T) {
        SimulatedRecorder.find(device.bleAddress)?.detach()
        lost(device.bleAddress)
    }

    fun disconnectAll() {
        connectedDevices.toList().forEach { disconnect(it) }
    }

    private fun lost(address: String) {
        val callback = connectCallbacks.remove(address)
        notifyCallbacks.remove(address)
        val device = connectedDevices.firstOrNull { it.bleAddress == address } ?: return
        connectedDevices.remove(device)
        device.connectionState = BleDevice.DISCONNECTED
        if (callback != null) handler.post { callback.onConnectionChanged(device) }
    }

    fun enableNotify(device: T, enable: Boolean, callback: BleNotifyCallback<T>?) {
        if (!enable || callback == null) {
            notifyCallbacks.remove(device.bleAddress)
            return
        }
        if (connectedDevices.none { it.bleAddress == device.bleAddress }) return
        if (options.serviceUuid != SimulatedRecorder.SERVICE || options.notifyUuid != SimulatedRecorder.NOTIFY) return
        notifyCallbacks[device.bleAddress] = callback
        handler.post { callback.onNotifySuccess(device) }
    }

    private fun notify(device: T, bytes: ByteArray) {
        for (start in bytes.indices step NOTIFY_SIZE) {
            val piece = bytes.copyOfRange(start, minOf(start + NOTIFY_SIZE, bytes.size))
            handler.post {
                val characteristic = BluetoothGattCharacteristic(options.notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
                characteristic.value = piece
                notifyCallbacks[device.bleAddress]?.onChanged(device, characteristic)
            }
        }
    }

    fun writeQueue(task: RequestTask) {
        val address = task.address ?: return
        if (connectedDevices.none { it.bleAddress == address }) return
        val recorder = SimulatedRecorder.find(address) ?: return
        val uuid = options.writeUuid
        handler.post { recorder.write(uuid, task.data) }
    }
}
