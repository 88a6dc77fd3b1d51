package com.daltario.ecg.cmd

/**
 * 设备数据的字节转换（设备数据为小端）
 */
object DataTreater {

    /** 两个字节拼成有符号 short，返回其 Int 值 */
    fun byteToShort(high: Byte, low: Byte): Int = ((high.toInt() shl 8) or (low.toInt() and 0xFF)).toShort().toInt()

    /** 从 offset 起的 4 个字节（低位在前）拼成 Int */
    fun bytesToInt(src: ByteArray, offset: Int): Int =
        (0 until 4).fold(0) { acc, i -> acc or ((src[offset + i].toInt() and 0xFF) shl (8 * i)) }
}
