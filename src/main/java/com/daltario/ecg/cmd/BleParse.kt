/*
 * Reassembles framed packets from a stream of BLE notification chunks and routes each finished
 * packet to BleApis result slots, EventBus events or ECG sample decoding. parseData queues every
 * chunk on one worker thread, where a state machine waits for the head byte 0xFD and a command
 * byte accepted by isCmd, then copies getPackLen payload bytes into onePack across as many chunks
 * as needed. A completed reply is dispatched by its command byte. A 0xE2 sample packet goes
 * through doNormalEcgData, which follows a wrapping packet counter in lostIndex and inserts
 * zero-filled packets for skipped counters before parseEcgData decodes the samples and publishes
 * them. All framing state lives in this object's fields and carries over from one parseData call
 * to the next.
 */
package com.daltario.ecg.cmd

import android.util.Log

import cn.com.heaton.blelibrary.ble.utils.ByteUtils
import cn.com.heaton.blelibrary.ble.utils.ByteUtils.bytes2HexStr
import cn.com.heaton.blelibrary.ble.utils.ByteUtils.int2byte

import com.google.gson.JsonObject
import com.daltario.ecg.cmd.DataTreater.byteToShort
import com.daltario.ecg.cmd.DataTreater.bytesToInt
import com.daltario.ecg.event.CKSuccD2
import com.daltario.ecg.event.DataEvent
import com.daltario.ecg.event.DateValue
import com.daltario.ecg.event.SocketData
import com.daltario.ecg.event.WifiServerState
import com.daltario.ecg.event.WifiUpdateState
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.main.StaticEcgUtil

import java.util.concurrent.Executors

import org.greenrobot.eventbus.EventBus

object BleParse {
    /**
     * One worker thread runs every parse task in submission order, so a packet split across chunks
     * is rebuilt in arrival order and the framing fields below are changed by that thread alone.
     */
    private val executorService = Executors.newSingleThreadExecutor()


    /**
     * Null until a 0xFD byte is seen. Once set, it always holds HEAD_1.
     */
    private var headByte: Byte? = null

    /**
     * Null until a byte accepted by isCmd follows the head byte. Once both are set, every
     * following byte is payload until the packet is complete.
     */
    private var cmdByte: Byte? = null

    /**
     * The 0xE2 packet counter is valid only in the range startIndex to endIndex. After endIndex it
     * is expected to wrap back to startIndex.
     */
    val startIndex = 0
    val endIndex = 10000

    //包长
    private var allDataCount: Int = 0
    /**
     * Counter of the last packet passed to parseEcgData, real or zero-filled. -1 means there is no
     * reference yet, so no gap can be measured.
     */
    var lostIndex = -1


    //缓存的数据长度 用于对比数据长度
    private var tempDataCount = 0

    /**
     * Buffer for the packet being assembled: head byte, command byte, then allDataCount payload
     * bytes. A new array is allocated at the first payload byte of each packet.
     */
    private lateinit var onePack: ByteArray

    private const val HEAD_1: Byte = 0xFD.toByte()
    private const val FF: Byte = 0xFF.toByte()

    /**
     * Number of prefix bytes (head and command) stored ahead of the payload in onePack. Payload
     * offsets are shifted by this amount.
     */
    private const val headNub = 2


    /**
     * Takes one raw chunk. The work runs later on the worker thread, so results arrive
     * asynchronously and a chunk may finish a packet that an earlier chunk started.
     */
    fun parseData(value: ByteArray) {
        //拆包
        executorService.execute {

            // Scans the chunk byte by byte. The payload branch can jump curIndex forward by a
            // whole copied block instead.
            var curIndex = 0
            while (curIndex < value.size) {
                val byteD = value[curIndex]

                // Head and command are both known, so value[curIndex] is the next payload byte.
                if (headByte != null && cmdByte != null) {

                    // A zero count means this is the first payload byte of the packet, so the
                    // length is looked up and the buffer is created.
                    if (tempDataCount == 0) {

                        allDataCount = getPackLen(cmdByte!!)

                        // Example: command 0xE2 has length 180, so onePack holds 182 bytes, with
                        // payload at indices 2 to 181.
                        onePack = ByteArray(allDataCount + headNub)
                        onePack[0] = headByte!!
                        onePack[1] = cmdByte!!
                    }
                    //要缓冲区的长度=包的长度减已经缓存的长度
                    val needCount = allDataCount - tempDataCount
                    // The number of bytes in this chunk from the current position to its end.
                    // Comparing it with needCount decides whether the packet can be finished now.
                    val valueRemaining = value.size - curIndex
                    /*已有缓冲区需要的数据小于接受的数据  把需要的数据取出来拼接上*/

                    //缓存不够需要，剩余数据全部缓存后等待下一段数据

                    if (valueRemaining < needCount) {
                        // The packet continues past this chunk. Example: a 20-byte chunk FD E2
                        // plus 18 payload bytes stores those 18 bytes at onePack[2..19] and leaves
                        // tempDataCount at 18, so the next chunk needs 162 more bytes.
                        System.arraycopy(
                            value, curIndex, onePack, tempDataCount.plus(headNub), value.size - curIndex
                        )
                        tempDataCount += value.size - curIndex
                        // Ends this task but keeps headByte, cmdByte and the partial onePack. The
                        // next parseData call continues the same packet.
                        return@execute
                    } else {
                        // Takes exactly the missing bytes. curIndex then advances by needCount
                        // minus one, because the curIndex++ at the end of the loop adds the last
                        // step. The loop therefore resumes on the first byte after this packet,
                        // which may start another frame in the same chunk.
                        System.arraycopy(
                            value, curIndex, onePack, tempDataCount.plus(headNub), needCount
                        )
                        //将数据拷贝到缓存区去
                        curIndex += needCount.minus(1)

                        //已经拷贝的数据长度
                        tempDataCount += needCount
                        // Clearing the state before dispatch lets any bytes left in this chunk
                        // start a new frame. onePack keeps the finished packet until the next one
                        // is allocated.
                        if (tempDataCount == allDataCount) {

                            tempDataCount = 0
                            allDataCount = 0
                            headByte = null
                            cmdByte = null
                            //拼接完成 处理数据

                            if (onePack.size > 2 && onePack[0] == HEAD_1 && onePack[1] == 0xF1.toByte()) {
                                BleApis.putResult(BleApis.AUTH_CODE, onePack)
                            }
                            if (onePack.size > 2 && onePack[0] == HEAD_1 && onePack[1] == 0xF3.toByte()) {
                                BleApis.putResult(BleApis.AUTH_RESULT, onePack[2].toInt())
                            }
                            if (onePack.size > 2 && onePack[0] == HEAD_1 && onePack[1] == 0xB9.toByte()) {
                                BleApis.putResult(BleApis.WIFI_SET_NAME, onePack[2] == 0x00.toByte())

                            }
                            if (onePack.size > 2 && onePack[0] == HEAD_1 && onePack[1] == 0xBC.toByte()) {
                                BleApis.putResult(BleApis.WIFI_SET_PSW, onePack[2] == 0x00.toByte())
                            }
                            if (onePack.size > 2 && onePack[0] == HEAD_1 && onePack[1] == 0xBB.toByte()) {
                                BleApis.putResult(BleApis.WIFI_CONNECT, onePack[2] == 0x00.toByte())
                            }
                            if (onePack.size > 2 && onePack[0] == HEAD_1 && onePack[1] == 0xD2.toByte()) {
                                EventBus.getDefault().post(CKSuccD2(onePack[2]))
                                BleApis.putResult(BleApis.CK_START, onePack[2].toInt())
                            }
                            if (onePack.size > 2 && onePack[0] == HEAD_1 && onePack[1] == 0xE5.toByte()) {
                                BleApis.putResult(BleApis.CK_START2, onePack[2] == 0x00.toByte())
                            }
                            if (onePack.size > 2 && onePack[0] == HEAD_1 && onePack[1] == 0xD3.toByte()) {
                                EventBus.getDefault().post(CKSuccD2(onePack[2]))
                            }
                            // Every two-byte command gives a 4-byte onePack, so both the size > 2
                            // and size > 3 checks pass for them.
                            if (onePack.size > 3 && onePack[0] == HEAD_1 && onePack[1] == 0xD4.toByte()) {
                                BleApis.putResult(BleApis.CK_STATE, onePack[2].toInt())
                            }
                            if (onePack.size > 2 && onePack[0] == HEAD_1 && onePack[1] == 0xC3.toByte()) {
                                // This local value hides the chunk parameter. It is read from
                                // payload bytes 3 and 4, with the byte at the higher index passed
                                // first.
                                val value = byteToShort(onePack[4], onePack[3])

                                // 0 maps to 0, values below 360 map to 1, and higher values scale
                                // in steps of 55. Example: 388 gives 28*100/55 = 50, and 420 gives
                                // 109, which is then capped to 100.
                                val hrPercent = when {
                                    value == 0 -> 0
                                    value < 360 -> 1
                                    else -> (value - 360) * 100 / 55
                                }
                                BleApis.putResult(BleApis.GET_BT, if (hrPercent > 100) 100 else hrPercent)
                            }
                            if (onePack.size > 2 && onePack[0] == HEAD_1 && onePack[1] == 0xD8.toByte()) {
                                BleApis.putResult(BleApis.GET_TF, bytesToInt(onePack, 2))
                            }
                            if (onePack.size > 2 && onePack[0] == HEAD_1 && onePack[1] == 0xC1.toByte()) {
                                // The byte at index 3 is added to 2000 as a year offset. Byte plus
                                // Int gives an Int, so a byte above 0x7F would add a negative
                                // number.
                                BleApis.putResult(
                                    BleApis.GET_DATE, DateValue(
                                        onePack[2],
                                        onePack[3] + 2000,
                                        onePack[4],
                                        onePack[5],
                                        onePack[6],
                                        onePack[7],
                                        onePack[8]
                                    )
                                )
                            }

                            if (onePack.size > 3 && onePack[0] == HEAD_1 && onePack[1] == 0xA7.toByte()) {
                                EventBus.getDefault().post(WifiServerState(onePack[2]))
                            }

                            if (onePack.size > 3 && onePack[0] == HEAD_1 && onePack[1] == 0xB6.toByte()) {
                                BleApis.putResult(BleApis.WIFI_POWER, onePack[2].toInt())
                            }

                            if (onePack.size > 3 && onePack[0] == HEAD_1 && onePack[1] == 0xA1.toByte()) {
                                BleApis.putResult(BleApis.WIFI_CONTRO, onePack[2] == 0x00.toByte())
                            }
                            if (onePack.size > 3 && onePack[0] == HEAD_1 && onePack[1] == 0xA5.toByte()) {
                                BleApis.putResult(BleApis.WIFI_SET_MODE, onePack[2] == 0x00.toByte())
                            }
                            if (onePack.size > 3 && onePack[0] == HEAD_1 && onePack[1] == 0xAF.toByte()) {
                                EventBus.getDefault().post(WifiUpdateState(onePack[2]))

                            }

                            // Only sample packets are handled here. Their 182-byte buffer easily
                            // passes the size check.
                            if (onePack.size > 20 && onePack[0] == HEAD_1 && onePack[1] == 0xE2.toByte()) {
                                doNormalEcgData()
                            }


                        }
                    }
                } else {
                    // Every byte is skipped until 0xFD, which resynchronises framing after noise
                    // or a lost fragment.
                    if (headByte == null) {
                        if (byteD == HEAD_1) {
                            headByte = HEAD_1
                        }
                    } else if (cmdByte == null && headByte != null) {
                        // A byte that is not a known command cancels the head. If that byte is
                        // itself 0xFD, it becomes the new head, so a repeated FD FD E2 still
                        // frames correctly.
                        if (isCmd(byteD)) {
                            cmdByte = byteD
                        } else {
                            headByte = null
                            if (byteD == HEAD_1) {
                                headByte = HEAD_1
                            }
                        }
                    }
                }
                // Runs for every header or skipped byte. After a block copy it steps past the last
                // byte that was copied.
                curIndex++
            }
        }
    }

    /*
    正常采集脚本结果
    */
    private fun doNormalEcgData() {
        // Sample packets are dropped unless the live-data flag is exactly true. A null or false
        // flag discards them, and lostIndex keeps its old value.
        if (BleDataService.isStartCk.value == true) {
            // Packet counter taken from buffer bytes 179 and 180, with the byte at 180 passed
            // first.
            val curIndex = byteToShort(onePack[180], onePack[179])
            // An out-of-range counter drops the packet and clears the reference, so the next valid
            // packet starts a fresh sequence with no gap filling.
            if (curIndex < startIndex || curIndex > endIndex) {
                Log.d("索引异常byte", bytes2HexStr(int2byte(curIndex)))
                Log.d("索引异常curIndex", curIndex.toString())
                Log.d("索引异常", bytes2HexStr(onePack))

                lostIndex = -1
                return
            }

            // && binds tighter than ||. A packet that is not at either boundary is dropped if it
            // jumps more than 10 ahead of a known reference, or if it goes backwards. Example:
            // with lostIndex at 100, 115 is dropped and so is 95. With lostIndex at -1 the
            // backward test can never be true.
            if (curIndex != startIndex && curIndex != endIndex && (lostIndex != -1 && curIndex - lostIndex > 10 || curIndex - lostIndex < 0)) {

                Log.d("索引异常curIndex", curIndex.toString())
                Log.d("索引异常", bytes2HexStr(onePack))
                lostIndex = -1
                return
            }
            //计算是否丢包
            while (lostIndex != -1 && curIndex != lostIndex + 1 && curIndex > lostIndex) {
                // Fills the gap up to the counter just before curIndex. Example: lostIndex 100 and
                // curIndex 104 emit zero-filled packets 101, 102 and 103, and then 104 is parsed
                // as real data.
                lostIndex++
                Log.d("丢包2222", "$lostIndex")
                parseEcgData(buildEmptyData(lostIndex, onePack))
            }

            // Reached with curIndex below lostIndex only when curIndex is startIndex, because the
            // check above drops other backward moves. Example: lostIndex 9997 and curIndex 0 fill
            // 9998 through 10000 before 0 is parsed. With lostIndex 500, the 0 is simply accepted
            // without filling.
            if (curIndex < lostIndex && endIndex - lostIndex < 10) {
                while (lostIndex < endIndex) {
                    lostIndex++
                    Log.d("丢包2222", "$lostIndex")
                    parseEcgData(buildEmptyData(lostIndex, onePack))
                }

                if (lostIndex == endIndex && curIndex != startIndex) {
                    lostIndex = startIndex
                    while (lostIndex < curIndex) {
                        parseEcgData(buildEmptyData(lostIndex, onePack))

                        lostIndex++
                    }

                }

            }

            // The real packet always becomes the new reference. Any zero-filled packets are
            // emitted before it, so consumers see the counters in order.
            lostIndex = curIndex
            parseEcgData(onePack)
        }
    }

    /**
     * Updated to the current time at the start of each decode call and readable from outside.
     */
    var startTime = 0L

    /**
     * 处理自动检测心电数据
     */

    private fun doCheckEcgData() {
        // Decodes the packet currently in onePack, using the same sample layout as parseEcgData.
        // Lead status is decoded bit by bit, and the result is not sent to the socket.
        startTime = System.currentTimeMillis()
        val dataList = mutableListOf<Int>()
        val tempBytes = mutableListOf<Byte>()
        var index = 0
        // Collects bytes 8 to 167. At each even index it pairs the last two bytes, passing the
        // later one first, so the list holds 80 values.
        while (true) {
            index++
            tempBytes.add(onePack[index.plus(7)])
            if (index > 0 && index % 2 == 0) {
                dataList.add(
                    byteToShort(tempBytes[index.minus(1)], tempBytes[index.minus(2)])
                )
            }
            if (index >= 160) {
                break
            }
        }


        val sb = StringBuffer()
        dataList.forEach {
            sb.append("$it,")
        }
        // Byte 170 is appended as a signed value after the trailing comma.
        sb.append("${onePack[170]}")
        val jobj = JsonObject()
        jobj.addProperty("msg", sb.toString())

        // The counter is read the same way as in doNormalEcgData, and StaticEcgUtil receives the
        // raw 160 sample bytes under that counter.
        val curIndex = byteToShort(onePack[180], onePack[179])

        val temp = ByteArray(160)
        System.arraycopy(onePack, 8, temp, 0, 160)
        StaticEcgUtil.addData(curIndex, temp)

        //本地同步数据
        if (EventBus.getDefault().hasSubscriberForEvent(DataEvent::class.java)) {
            val event = DataEvent()
            event.dataToWeb = sb.toString()
            val tempBytes1 = ByteArray(160)
            var index1 = -1
            while (true) {
                index1++
                tempBytes1[index1] = onePack[index1.plus(8)]
                if (index1 >= 159) {
                    break
                }
            }
            val d1 = ByteArray(2)
            val d2 = ByteArray(2)
            val d11 = ByteArray(2)
            val d12 = ByteArray(2)
            val d13 = ByteArray(2)
            val d14 = ByteArray(2)
            val d15 = ByteArray(2)
            val d16 = ByteArray(2)

            var g = 0
            var g1 = 0
            // Each 16-byte group holds eight two-byte samples, one per channel. Ten groups give
            // each data array entries 0 to 9. Channel c of group k starts at payload byte 8 + 16k
            // + 2c.
            while (g < 160) {
                d1[0] = tempBytes1[g.plus(1)]
                d1[1] = tempBytes1[g]

                d2[0] = tempBytes1[g.plus(3)]
                d2[1] = tempBytes1[g.plus(2)]

                d11[0] = tempBytes1[g.plus(5)]
                d11[1] = tempBytes1[g.plus(4)]

                d12[0] = tempBytes1[g.plus(7)]
                d12[1] = tempBytes1[g.plus(6)]

                d13[0] = tempBytes1[g.plus(9)]
                d13[1] = tempBytes1[g.plus(8)]

                d14[0] = tempBytes1[g.plus(11)]
                d14[1] = tempBytes1[g.plus(10)]

                d15[0] = tempBytes1[g.plus(13)]
                d15[1] = tempBytes1[g.plus(12)]

                d16[0] = tempBytes1[g.plus(15)]
                d16[1] = tempBytes1[g.plus(14)]


                event.data1[g1] = byteToShort(d1[0], d1[1])
                event.data2[g1] = byteToShort(d2[0], d2[1])
                event.data11[g1] = byteToShort(d11[0], d11[1])
                event.data12[g1] = byteToShort(d12[0], d12[1])
                event.data13[g1] = byteToShort(d13[0], d13[1])
                event.data14[g1] = byteToShort(d14[0], d14[1])
                event.data15[g1] = byteToShort(d15[0], d15[1])
                event.data16[g1] = byteToShort(d16[0], d16[1])

                g += 16
                g1 += 1
            }

            event.hr = byteToShort(onePack[169], onePack[168])
            val tuoVal = byteToShort(onePack[171], onePack[170])
            // A zero status word means all leads are attached. Otherwise the when keeps only the
            // first set bit, checked from 0x01 upward. Example: 0x06 reports only the LA lead.
            event.tuo = if (tuoVal == 0) {
                "导联状态正常"
            } else {
                val taoSb = StringBuffer()
                // The checks stop at the first match, so taoSb holds at most one message.
                when {
                    tuoVal and 0x01 == 0x01 -> {
                        taoSb.append("RA 脱落")
                    }
                    tuoVal and 0x02 == 0x02 -> {
                        taoSb.append("LA 脱落")
                    }
                    tuoVal and 0x04 == 0x04 -> {
                        taoSb.append("LL 脱落")
                    }
                    tuoVal and 0x08 == 0x08 -> {
                        taoSb.append("V1 脱落")
                    }
                    tuoVal and 0x10 == 0x10 -> {
                        taoSb.append("V2 脱落")
                    }
                    tuoVal and 0x20 == 0x20 -> {
                        taoSb.append("V3 脱落")
                    }
                    tuoVal and 0x40 == 0x40 -> {
                        taoSb.append("V4 脱落")
                    }
                    tuoVal and 0x80 == 0x80 -> {
                        taoSb.append("V5 脱落")
                    }
                    tuoVal and 0x100 == 0x100 -> {
                        taoSb.append("V6 脱落")
                    }

                }
                taoSb.toString()
            }

            event.normal = onePack[172] == 0x00.toByte()
            event.startTime = System.currentTimeMillis()
            // This second assignment replaces the heart rate set above, reading bytes 167 and 168
            // instead.
            event.hr = byteToShort(onePack[168], onePack[167])
            EventBus.getDefault().post(event)

        }
    }


    /**
     * 处理自动检测心电数据
     */
    private fun parseEcgData(originData: ByteArray) {
        // Handles a real or zero-filled packet of at least 181 bytes with the 0xE2 layout. The
        // argument is only read, never changed.
        startTime = System.currentTimeMillis()
        val dataList = mutableListOf<Int>()
        val tempBytes = mutableListOf<Byte>()
        var index = 0
        // Walks bytes 8 to 167 and pairs each two bytes with the later byte passed first. Example:
        // bytes 8 and 9 give byteToShort(b9, b8), the first of 80 values.
        while (true) {
            index++
            tempBytes.add(originData[index.plus(7)])
            if (index > 0 && index % 2 == 0) {
                dataList.add(
                    byteToShort(tempBytes[index.minus(1)], tempBytes[index.minus(2)])
                )
            }
            if (index >= 160) {
                break
            }
        }


        val sb = StringBuffer()
        dataList.forEach {
            sb.append("$it,")
        }
        // The JSON message is the 80 values, each followed by a comma, then byte 170 as a signed
        // decimal.
        sb.append("${originData[170]}")
        val jobj = JsonObject()
        jobj.addProperty("msg", sb.toString())

        // Posted for every packet, including the zero-filled ones from buildEmptyData, so the
        // socket stream keeps one message per counter.
        EventBus.getDefault().post(SocketData(jobj.toString()))
        // A zero-filled packet carries its gap counter here, which buildEmptyData wrote at bytes
        // 179 and 180.
        val curIndex = byteToShort(originData[180], originData[179])

        // Copies the same 160-byte region that the loop above decoded.
        val temp = ByteArray(160)
        System.arraycopy(originData, 8, temp, 0, 160)
        StaticEcgUtil.addData(curIndex, temp)

        //本地同步数据
        if (EventBus.getDefault().hasSubscriberForEvent(DataEvent::class.java)) {
            // The per-channel decoding below runs only when something subscribes to DataEvent,
            // which saves the work when nobody listens.
            val event = DataEvent()
            event.dataToWeb = sb.toString()
            val tempBytes1 = ByteArray(160)
            var index1 = -1
            while (true) {
                index1++
                tempBytes1[index1] = originData[index1.plus(8)]
                if (index1 >= 159) {
                    break
                }
            }
            val d1 = ByteArray(2)
            val d2 = ByteArray(2)
            val d11 = ByteArray(2)
            val d12 = ByteArray(2)
            val d13 = ByteArray(2)
            val d14 = ByteArray(2)
            val d15 = ByteArray(2)
            val d16 = ByteArray(2)

            // g steps by 16 over the 160 bytes and g1 counts groups. The loop therefore runs 10
            // times, and the event arrays need room for 10 entries.
            var g = 0
            var g1 = 0
            while (g < 160) {
                d1[0] = tempBytes1[g.plus(1)]
                d1[1] = tempBytes1[g]

                d2[0] = tempBytes1[g.plus(3)]
                d2[1] = tempBytes1[g.plus(2)]

                d11[0] = tempBytes1[g.plus(5)]
                d11[1] = tempBytes1[g.plus(4)]

                d12[0] = tempBytes1[g.plus(7)]
                d12[1] = tempBytes1[g.plus(6)]

                d13[0] = tempBytes1[g.plus(9)]
                d13[1] = tempBytes1[g.plus(8)]

                d14[0] = tempBytes1[g.plus(11)]
                d14[1] = tempBytes1[g.plus(10)]

                d15[0] = tempBytes1[g.plus(13)]
                d15[1] = tempBytes1[g.plus(12)]

                d16[0] = tempBytes1[g.plus(15)]
                d16[1] = tempBytes1[g.plus(14)]


                event.data1[g1] = byteToShort(d1[0], d1[1])
                event.data2[g1] = byteToShort(d2[0], d2[1])
                event.data11[g1] = byteToShort(d11[0], d11[1])
                event.data12[g1] = byteToShort(d12[0], d12[1])
                event.data13[g1] = byteToShort(d13[0], d13[1])
                event.data14[g1] = byteToShort(d14[0], d14[1])
                event.data15[g1] = byteToShort(d15[0], d15[1])
                event.data16[g1] = byteToShort(d16[0], d16[1])

                g += 16
                g1 += 1
            }

            val heart = byteToShort(originData[169], originData[168])
            // Lead state is reduced to a single flag: any non-zero bit in bytes 170 or 171 reports
            // a detached lead.
            event.tuo = if (originData[171] == 0x00.toByte() && originData[170] == 0x00.toByte()) {
                "正常"
            } else {
                //导联脱落
                "脱落，请检查"
            }

            // Byte 172 equal to zero marks the packet as normal.
            event.normal = originData[172] == 0x00.toByte()
            event.startTime = System.currentTimeMillis()
            event.hr = heart
            EventBus.getDefault().post(event)

        }
    }


    /**
     * Returns a copy of data with the 160 sample bytes (indices 8 to 167) zeroed and the counter
     * replaced by index. The heart rate, lead and status bytes are copied from the current packet,
     * and the input array is left unchanged.
     */
    private fun buildEmptyData(index: Int, data: ByteArray): ByteArray {
        val newData = mutableListOf<Byte>()
        data.forEach {
            newData.add(it)
        }
        // index1 is raised before each write, so the writes cover 8 through 167 inclusive, which
        // is exactly the region that parseEcgData decodes.
        var index1 = 7
        while (true) {
            index1++
            newData[index1] = 0x00.toByte()
            if (index1 >= 7 + 160) {
                break
            }
        }
        // The two bytes of the counter go to 180 and 179 in the same placement that
        // doNormalEcgData reads them back from.
        val bytes = ByteUtils.short2Bytes(index.toShort())
        newData[180] = bytes[0]
        newData[179] = bytes[1]
        return newData.toByteArray()
    }

    /**
     * 获取包的长度
     */
    private fun getPackLen(head: Byte): Int {
        // Gives the payload length after the head and command bytes. onePack is 2 bytes longer
        // than this value.
        when (head) {
            0xF1.toByte() -> {
                return 9
            }
            0xF3.toByte() -> {
                return 2
            }
            0xE2.toByte() -> {
                return 180
            }
            0xE3.toByte() -> {
                return 2
            }
            0xD2.toByte(), 0xD3.toByte() -> {
                return 2
            }
            0x00.toByte() -> {
                return 2
            }
            0xC1.toByte() -> {
                return 8
            }
            0xC3.toByte() -> {
                return 5
            }
            0xA1.toByte() -> {
                return 2
            }
            0xA3.toByte() -> {
                return 2
            }
            0xA5.toByte() -> {
                return 2
            }
            0xA7.toByte() -> {
                return 2
            }
            0xD4.toByte() -> {
                return 2
            }
            0xB6.toByte() -> {
                return 2
            }
            0xA9.toByte() -> {
                return 2
            }
            0xAF.toByte() -> {
                return 2
            }
            0xB9.toByte() -> {
                return 2
            }
            0xBC.toByte() -> {
                return 2
            }
            0xBB.toByte() -> {
                return 2
            }
            0xD8.toByte() -> {
                return 5
            }
            0xD6.toByte() -> {
                return 2
            }
            0xE5.toByte() -> return 2
        }
        // 0 is returned for a byte not listed above. Every byte accepted by isCmd is listed, so
        // framing never starts a packet with length 0.
        return 0
    }

    /**
     * Only these command bytes may follow 0xFD. Any other byte cancels the head, and the scan
     * looks for 0xFD again.
     */
    private fun isCmd(head: Byte): Boolean {
        return head == 0xF1.toByte() || head == 0xF3.toByte() || head == 0xE2.toByte() || head == 0xE3.toByte() || head == 0xD2.toByte() || head == 0xC1.toByte() || head == 0xC3.toByte() || head == 0xA1.toByte() || head == 0xA3.toByte() || head == 0xA5.toByte() || head == 0xD4.toByte() || head == 0xA7.toByte() || head == 0xA9.toByte() || head == 0xAF.toByte() || head == 0xD8.toByte() || head == 0xD6.toByte() || head == 0xB6.toByte() || head == 0xB9.toByte() || head == 0xBC.toByte() || head == 0xBB.toByte() || head == 0x00.toByte() || head == 0xE5.toByte() || head == 0xD3.toByte()
    }


}
