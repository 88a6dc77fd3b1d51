// Stand-in for Android-BLE 3.x (cn.com.heaton.blelibrary.ble): byte helpers (big-endian).
package cn.com.heaton.blelibrary.ble.utils

object ByteUtils {
    fun byte2int(b: ByteArray): Int = b.take(4).fold(0) { acc, x -> (acc shl 8) or (x.toInt() and 0xFF) }

    fun int2byte(v: Int) = ByteArray(4) { (v shr (24 - it * 8)).toByte() }

    fun short2Bytes(v: Short) = byteArrayOf((v.toInt() shr 8).toByte(), v.toByte())

    fun bytes2HexStr(b: ByteArray?) = b?.joinToString("") { "%02X".format(it) } ?: ""

    fun toHexString(b: ByteArray?) = bytes2HexStr(b)
}
