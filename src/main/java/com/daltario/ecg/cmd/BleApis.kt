/*
 * Sends commands to the connected ECG device over BLE and suspends until its reply arrives or a
 * timeout passes. Each command writes a frame to the first connected device, then waits on a
 * channel keyed by a command code. The reply comes back through putResult, which pushes the
 * decoded value into that command's channel. Every channel is created without capacity, so trySend
 * hands a value over only if a caller is already suspended in receive; otherwise the value is
 * dropped. Call order therefore matters: the waiter must be receiving before the reply is
 * delivered.
 */
package com.daltario.ecg.cmd

import android.bluetooth.BluetoothGattCharacteristic
import android.content.ContextWrapper
import androidx.lifecycle.LifecycleOwner
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import cn.com.heaton.blelibrary.ble.queue.RequestTask
import cn.com.heaton.blelibrary.ble.utils.ByteUtils
import com.daltario.ecg.EcgApp
import com.daltario.ecg.api.Apis
import com.daltario.ecg.bean.MyDevice
import com.daltario.ecg.event.DateValue
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

object BleApis {

    /**
     * Within this object, only enableNotify and getWifiState use these two keys, from library and
     * HTTP callbacks, rather than from a device reply.
     */
    const val BLE_ENABLE_NOTIFY = 0x1000
    const val NET_WIFI_STATE = 0x1001

    const val AUTH_CODE = 0XF1
    const val AUTH_RESULT = 0XF3
    const val WIFI_POWER = 0XB6
    const val CK_STATE = 0XD4//存库状态
    const val CK_START = 0XD2//开始存库
    const val GET_DATE = 0XC1
    const val GET_BT = 0XC3//蓝牙电量
    const val GET_TF = 0XD8//sd卡信息
    const val WIFI_CONTRO = 0XA1//wifi开关
    const val WIFI_SET_MODE = 0XA5//继续wifi功能
    const val WIFI_SET_NAME = 0XB9//设置wifi名称
    const val WIFI_SET_PSW = 0XBC//设置wifi密码
    const val CK_START2 = 0XE5
    const val WIFI_CONNECT = 0XBB//连接wifi

    /**
     * Holds one shared channel per command code for the whole app. Because the element types
     * differ, values are stored as Any and each read casts them with an unchecked generic cast.
     */
    private val channelsMap = hashMapOf<Int, Any>(
        BLE_ENABLE_NOTIFY to Channel<Boolean>(),
        NET_WIFI_STATE to Channel<Boolean>(),

        AUTH_CODE to Channel<ByteArray>(),
        AUTH_RESULT to Channel<Int>(),
        WIFI_POWER to Channel<Int>(),
        CK_STATE to Channel<Int>(),
        CK_START to Channel<Int>(),
        GET_DATE to Channel<DateValue>(),
        GET_BT to Channel<Int>(),
        GET_TF to Channel<Int>(),

        WIFI_CONTRO to Channel<Int>(),
        WIFI_SET_MODE to Channel<Int>(),
        WIFI_SET_NAME to Channel<Int>(),
        WIFI_SET_PSW to Channel<Int>(),

        CK_START2 to Channel<Int>(),
        WIFI_CONNECT to Channel<Int>(),
    )

    /**
     * Picks the channel cast from the runtime type of result. Results of any other type are
     * ignored. A cmd missing from the map makes the cast throw.
     */
    fun putResult(cmd: Int, result: Any) {
        if (result is ByteArray) {
            (channelsMap[cmd] as Channel<ByteArray>).trySend(result)
        } else if (result is Int) {
            (channelsMap[cmd] as Channel<Int>).trySend(result)
        } else if (result is Boolean) {
            (channelsMap[cmd] as Channel<Boolean>).trySend(result)
        } else if (result is DateValue) {
            (channelsMap[cmd] as Channel<DateValue>).trySend(result)
        }
    }

    /**
     * This is the default wait in milliseconds. connectToWifi uses 12 s per step and getWifiState
     * uses 5 s.
     */
    private const val TIMEOUT = 8 * 1000L

    /**
     * Targets only index 0 of connectedDevices. With no connected device nothing is sent, so the
     * caller's wait later runs out and it returns its fallback value.
     */
    private fun write(byteArray: ByteArray) {
        if (EcgApp.ble.connectedDevices.size > 0) {
            val myDevice = EcgApp.ble.connectedDevices[0]
            val task = RequestTask.newWriteTask(myDevice.bleAddress, byteArray)
            EcgApp.ble.writeQueue(task)
        }
    }

    /**
     * onChanged passes every raw notification to BleParse.parseData. Notify success feeds
     * BLE_ENABLE_NOTIFY. If no success arrives within 8 s, the call returns false.
     */
    suspend fun enableNotify(myDevice: MyDevice): Boolean {
        EcgApp.ble.enableNotify(myDevice, true, object : BleNotifyCallback<BleDevice>() {
            override fun onChanged(device: BleDevice, characteristic: BluetoothGattCharacteristic) {
                BleParse.parseData(characteristic.value)
            }

            override fun onNotifySuccess(device: BleDevice?) {
                putResult(BLE_ENABLE_NOTIFY, true)
            }
        })
        return waitForResult<Boolean>(BLE_ENABLE_NOTIFY) ?: false
    }

    /**
     * Returns null on timeout, which lets each caller choose its own fallback with ?:.
     */
    private suspend fun <T> waitForResult(cmd: Int, timeout: Long = TIMEOUT): T? {
        return withTimeoutOrNull(timeout) {
            return@withTimeoutOrNull (channelsMap[cmd] as Channel<T>).receive()
        }
    }


    /**
     * Runs a two-step handshake. It requests an auth code, sends back a frame built from that
     * code, and then waits for a result. Only a result of 0 counts as success, and a timeout at
     * either step returns false.
     */
    suspend fun startAuth(): Boolean {
        write(BleDataUtils.startAuth())
        val authCode = waitForResult<ByteArray>(AUTH_CODE) ?: return false
        println("开始验证设备------------" + ByteUtils.toHexString(authCode))
        write(BleDataUtils.sendAuthBT(authCode))
        val authResult = waitForResult<Int>(AUTH_RESULT) ?: return false
        println("开始验证设备------------" + authResult + "}")
        return authResult == 0
    }

    /**
     * A return of -1 means the wait ran out.
     */
    suspend fun getWifiPowerState(): Int {
        write(BleDataUtils.getWifiPowerState())
        return waitForResult<Int>(WIFI_POWER) ?: -1
    }

    suspend fun getCkState(): Int {
        write(BleDataUtils.getCunKState())
        return waitForResult<Int>(CK_STATE) ?: -1
    }

    suspend fun startCK(fileName: String, name: String, sex: Byte, age: Byte): Int {
        write(BleDataUtils.startCK(fileName, name, sex, age))
        return waitForResult<Int>(CK_START) ?: -1
    }

    /**
     * Unlike the -1 fallbacks above, this one and getTF return 0 on timeout.
     */
    suspend fun getBt(): Int {
        write(BleDataUtils.getBt())
        return waitForResult<Int>(GET_BT) ?: 0
    }

    suspend fun getTF(): Int {
        write(BleDataUtils.getTF())
        return waitForResult<Int>(GET_TF) ?: 0
    }

    /**
     * Shares the GET_DATE channel with getDate and discards the value. The call only suspends
     * until a reply arrives or 8 s pass.
     */
    suspend fun syncDate() {
        write(BleDataUtils.syncRTC())
        waitForResult<Boolean>(GET_DATE)
    }

    suspend fun getDate(): DateValue? {
        write(BleDataUtils.getRTC())
        return waitForResult<DateValue>(GET_DATE)
    }

    suspend fun closeWifi(): Boolean {
        write(BleDataUtils.startWifi(1))
        return waitForResult<Boolean>(WIFI_CONTRO) ?: false
    }

    suspend fun openWifi(): Boolean {
        write(BleDataUtils.startWifi(0))
        return waitForResult<Boolean>(WIFI_CONTRO) ?: false
    }

    suspend fun zukang(isNor: Boolean): Boolean {
        write(BleDataUtils.testE4(isNor))
        return waitForResult<Boolean>(CK_START2) ?: false
    }

    suspend fun openWifiMode(): Boolean {
        write(BleDataUtils.setWifiMode())
        return waitForResult<Boolean>(WIFI_SET_MODE) ?: false
    }

    /**
     * Sends the name, then the password, then the connect command in that order. Each step waits
     * up to 12 s, and the first reply that is not true aborts the rest, so the whole call can take
     * up to 36 s. getWifiState below strips colons from the address before querying, so
     * AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF. It returns null if neither callback fires within 5
     * s.
     */
    suspend fun connectToWifi(name: String, psw: String): Boolean {
        write(BleDataUtils.setWifiNameOrPsw(true, name))

        if (waitForResult<Boolean>(WIFI_SET_NAME, 12 * 1000) != true) {
            return false
        }

        write(BleDataUtils.setWifiNameOrPsw(false, psw))

        if (waitForResult<Boolean>(WIFI_SET_PSW, 12 * 1000) != true) {
            return false
        }

        write(BleDataUtils.connectWifi())

        return waitForResult<Boolean>(WIFI_CONNECT, 12 * 1000) ?: false
    }

    suspend fun getWifiState(
        myDevice: MyDevice,
        lifecycleOwner: LifecycleOwner,
        contextWrapper: ContextWrapper
    ): Boolean? {
        //查询设备Wifi状态
        Apis.getWifiState(
            myDevice.bleAddress.replace(":", ""),
            lifecycleOwner,
            contextWrapper,
            { putResult(NET_WIFI_STATE, true) },
            { putResult(NET_WIFI_STATE, false) }
        )
        //获取请求到返回的值
        return waitForResult<Boolean>(NET_WIFI_STATE, 5*1000)
    }

}
