/*
 * Buffers ECG packets for one recording session and packs them behind a 64-byte header. Calls go
 * start, then addData any number of times, then stop: start clears the buffer, fills the header
 * with the current time and the name, sex and age, and opens the gate that addData checks; stop
 * closes the gate, writes a length into header bytes 44..47 and returns the header followed by
 * every packet in arrival order.
 */
package com.daltario.ecg.ui.main

import cn.com.heaton.blelibrary.ble.utils.ByteUtils
import com.blankj.utilcode.util.LogUtils
import java.util.Calendar

object StaticEcgUtil {

    val ecgData: MutableList<StaticEcg> = arrayListOf()

    /**
     * Gate read by addData: true from start until stop, so packets that arrive outside a session
     * are dropped.
     */
    var isStart: Boolean = false

    val header = ByteArray(64)
    var fileName = ""


    private fun buildHeader(name: String, sex: Byte, age: Byte) {

        header[0] = 0.toByte()
        header[1] = 0.toByte()


        header[2] = 0.toByte()
        header[3] = 0.toByte()
        header[4] = 0.toByte()
        header[5] = 0.toByte()
        header[6] = 0.toByte()
        header[7] = 0.toByte()
        // Bytes 8..13: year offset from 2000, month (1-12), day, hour, minute, second
        val calendar = Calendar.getInstance()
        // Stored as the year minus 2000 so it fits in one byte; Calendar.MONTH below is
        // zero-based, hence the +1.
        val yaer = calendar.get(Calendar.YEAR) - 2000
        header[8] = yaer.toByte()
        header[9] = (calendar.get(Calendar.MONTH) + 1).toByte()
        header[10] = calendar.get(Calendar.DAY_OF_MONTH).toByte()
        header[11] = calendar.get(Calendar.HOUR_OF_DAY).toByte()
        header[12] = calendar.get(Calendar.MINUTE).toByte()
        header[13] = calendar.get(Calendar.SECOND).toByte()

        header[14] = 0.toByte()
        header[15] = 1.toByte()


        // Bytes 16..31: name, zero padded
        var arr: ByteArray = name.toByteArray()
        var i = 0
        // Copies at most 16 bytes of the name's UTF-8 encoding: a longer name is cut at 16 bytes
        // and a shorter one is padded with zeros.
        while (i <= 15) {
            header[16 + i] = if (i < arr.size) arr[i] else 0
            i++
        }
        header[32] = sex
        header[33] = age

        header[34] = 0.toByte()

        header[35] = (-6).toByte()

        header[36] = 0.toByte()
        header[37] = 0.toByte()
        header[38] = 0.toByte()
        header[39] = 0.toByte()
        header[40] = 0.toByte()
        header[41] = 0.toByte()
        header[42] = 0.toByte()
        header[43] = 0.toByte()

        //文件长度
        header[44] = 0.toByte()
        header[45] = 0.toByte()
        header[46] = 0.toByte()
        header[47] = 0.toByte()

        header[48] = 0.toByte()
        header[49] = 0.toByte()
        header[50] = 0.toByte()
        header[51] = 0.toByte()
        header[52] = 0.toByte()
        header[53] = 0.toByte()
        header[54] = 0.toByte()
        header[55] = 0.toByte()

        header[56] = 0.toByte()
        header[57] = 0.toByte()
        header[58] = 0.toByte()
        header[59] = 0.toByte()
        header[60] = 0.toByte()
        header[61] = 0.toByte()
        header[62] = 0.toByte()
        header[63] = 0.toByte()

    }

    /**
     * Reads the length that stop wrote into bytes 44..47; it is zero after start until stop runs.
     */
    fun getFileLength(): Int {
        val leng = ByteArray(4)
        leng[0] = header[44]
        leng[1] = header[45]
        leng[2] = header[46]
        leng[3] = header[47]
        return ByteUtils.byte2int(leng)
    }


    fun start(fileName: String, name: String, sex: Byte, age: Byte) {
        ecgData.clear()
        this.fileName = fileName
        buildHeader(name, sex, age)
        isStart = true
    }

    fun addData(id: Int, data: ByteArray) {
        if (isStart) {
            ecgData.add(StaticEcg(id, data))
        }
    }

    suspend fun stop(): ByteArray {
        try {
            isStart = false
            var fileSize = 0
            for (ecg in ecgData) {
                fileSize += ecg.data.size
            }

            //文件长度
            val lengByR = ByteUtils.int2byte(fileSize / 16 / 125)
            header[44] = lengByR[0]
            header[45] = lengByR[1]
            header[46] = lengByR[2]
            header[47] = lengByR[3]
            // With no buffered packets, first() throws and the catch below handles it, so stop
            // returns only the header, with a zero length.
            LogUtils.d("开始合并数据=====$fileSize======${ecgData.first().id}")

            var bytes = ByteArray(0)
            for (ecg in ecgData) {
                bytes += ecg.data
            }

            ecgData.clear()
            LogUtils.d("header-------$header")
            return (header + bytes)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return header
    }


}
