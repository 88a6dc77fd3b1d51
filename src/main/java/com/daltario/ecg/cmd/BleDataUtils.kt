/*
 * Builds the byte frames sent to the device. Each frame is the head byte, then a command byte,
 * then its payload. Text goes in as fixed-width, zero-padded fields or as length-prefixed fields.
 * Callers send the returned arrays themselves, and nothing here keeps state.
 */
package com.daltario.ecg.cmd

import com.daltario.ecg.api.Apis
import java.util.Calendar

/**
 * 发给设备的命令帧：0xFD, 命令字, 数据；命令字与应答相同（阻抗检测 0xE4 应答 0xE5）
 */
object BleDataUtils {
    private const val HEAD = 0xFD
    private const val CK_STOP = 0xD3//停止存库
    private const val TF_DEL = 0xD6//删除TF卡文件
    private const val XIN_DIAN = 0xE1//心电数据传输开关
    private const val ZU_KANG = 0xE4//阻抗检测模式
    private const val WIFI_SERVER = 0xA7//设置上传服务器
    private const val WIFI_UPDATE = 0xAF//wifi上传文件
    private val AUTH_KEY = "LRYLHECG1".toByteArray()

    /**
     * Each Int keeps only its low 8 bits, so 0x1FF is sent as 0xFF.
     */
    private fun frame(cmd: Int, vararg data: Int) =
        byteArrayOf(HEAD.toByte(), cmd.toByte()) + ByteArray(data.size) { data[it].toByte() }

    private fun frame(cmd: Int, data: ByteArray) = byteArrayOf(HEAD.toByte(), cmd.toByte()) + data

    /**
     * Encodes as UTF-8, then pads with zeros or cuts to exactly len bytes; "AB" with len 8 gives
     * 41 42 followed by six zeros.
     */
    private fun text(value: String, len: Int) = value.toByteArray().copyOf(len)

    /**
     * Puts a one-byte count before the UTF-8 bytes, so "abc" becomes 03 61 62 63 and a count over
     * 255 wraps modulo 256.
     */
    private fun lenText(value: String) = value.toByteArray().let { byteArrayOf(it.size.toByte()) + it }

    fun startAuth() = frame(BleApis.AUTH_CODE, ByteArray(9))

    /** 按设备发来的验证码（整包 0xFD 0xF1 + 9 字节）计算应答 */
    fun sendAuthBT(code: ByteArray) =
        frame(BleApis.AUTH_RESULT, ByteArray(9) { (code[it + 2].toInt() xor AUTH_KEY[it].toInt()).toByte() })

    fun getWifiPowerState() = frame(BleApis.WIFI_POWER, 0, 0)

    fun getCunKState() = frame(BleApis.CK_STATE, 0, 0)

    fun startCK(fileName: String, name: String, sex: Byte, age: Byte) =
        frame(BleApis.CK_START, text(fileName, 8) + text(name, 16) + byteArrayOf(sex, age))

    fun stopCK() = frame(CK_STOP, 0, 0)

    fun getBt() = frame(BleApis.GET_BT, 0, 0, 0, 0, 0)

    fun getTF() = frame(BleApis.GET_TF, 0, 0, 0, 0, 0)

    fun delTF(fileName: String) = frame(TF_DEL, text(fileName, 8))

    /** 用手机时间校准设备时钟 */
    fun syncRTC() = Calendar.getInstance().let {
        // The year is sent as an offset from 2000, and the month as 1 to 12 because Calendar
        // counts from 0. Then come the day, hour, minute and second. Last is Calendar's weekday,
        // from 1 for Sunday to 7 for Saturday.
        frame(BleApis.GET_DATE, 1, it[Calendar.YEAR] - 2000, it[Calendar.MONTH] + 1, it[Calendar.DAY_OF_MONTH],
            it[Calendar.HOUR_OF_DAY], it[Calendar.MINUTE], it[Calendar.SECOND], it[Calendar.DAY_OF_WEEK])
    }

    fun getRTC() = frame(BleApis.GET_DATE, 0, 0, 0, 0, 0, 0, 0, 0)

    /** 0 打开，1 关闭 */
    fun startWifi(flag: Int) = frame(BleApis.WIFI_CONTRO, flag, 0)

    fun setWifiMode() = frame(BleApis.WIFI_SET_MODE, 1, 0)

    fun setWifiNameOrPsw(isName: Boolean, value: String) =
        frame(if (isName) BleApis.WIFI_SET_NAME else BleApis.WIFI_SET_PSW, lenText(value))

    fun connectWifi() = frame(BleApis.WIFI_CONNECT, 0, 0)

    /** isNor: 正常模式，否则阻抗检测模式 */
    fun testE4(isNor: Boolean) = frame(ZU_KANG, if (isNor) 0 else 1, 0)

    fun startXinDian() = frame(XIN_DIAN, 1, 0)

    fun stopXinDian() = frame(XIN_DIAN, 0, 0)

    fun setIpPort() = frame(WIFI_SERVER, lenText(Apis.ipport))

    /**
     * Reads mac as hex pairs, so "A1B2" sends A1 B2; an odd last digit is dropped, and a non-hex
     * pair throws NumberFormatException.
     */
    fun addWifiUpdate(mac: String) =
        frame(WIFI_UPDATE, ByteArray(mac.length / 2) { mac.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
}
