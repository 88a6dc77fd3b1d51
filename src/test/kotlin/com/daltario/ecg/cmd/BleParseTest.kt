package com.daltario.ecg.cmd

import com.daltario.ecg.EcgApp
import com.daltario.ecg.EcgTestRunner
import com.daltario.ecg.event.DateValue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The recorder's notify bytes through BleParse to the answers BleApis waits for. */
@RunWith(EcgTestRunner::class)
class BleParseTest {

    @Before
    fun setUp() {
        EcgApp.initBle(RuntimeEnvironment.getApplication()) // no recorder connected: BleApis only waits
    }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** Starts every question (each waits for its answer), then feeds [notifies] to BleParse one by one. */
    private fun answers(vararg notifies: ByteArray, questions: List<suspend () -> Any?>): List<Any?> = runBlocking {
        // UNDISPATCHED runs each question up to its first suspension at once, so every question is
        // already waiting when the bytes arrive.
        val waiting = questions.map { async(start = CoroutineStart.UNDISPATCHED) { it() } }
        // Fed in order. A frame left incomplete at the end of one call is finished by the next.
        notifies.forEach { BleParse.parseData(it) }
        waiting.map { it.await() }
    }

    @Test
    fun frameSplitAcrossNotifiesAndTwoFramesInOneNotify() {
        // noise, then a 0xC1 clock frame whose header, command and data come in three notifies
        val date = answers(bytes(0x55, 0xFD), bytes(0xC1, 0, 24, 12), bytes(31, 23, 5, 9, 3), questions = listOf { BleApis.getDate() })[0] as DateValue
        assertEquals(listOf(0, 2024, 12, 31, 23, 5, 9),
            listOf(date.state, date.y, date.mm.toInt(), date.d.toInt(), date.h.toInt(), date.m.toInt(), date.s.toInt()))
        // battery (0xC3) and TF card (0xD8, free KB little-endian) in one notify
        val (bt, tf) = answers(bytes(0xFD, 0xC3, 0, 0x95, 0x01, 0, 0, 0xFD, 0xD8, 0x00, 0x00, 0x80, 0x00, 0),
            questions = listOf({ BleApis.getBt() }, { BleApis.getTF() }))
        // Battery raw 0x0195 = 405, so (405 - 360) * 100 / 55 = 81. TF bytes 00 00 80 00,
        // little-endian, give 0x800000 KB = 8 * 1024 * 1024.
        assertEquals(81 to 8 * 1024 * 1024, bt to tf)
    }

    @Test
    fun batteryPercentFromRawVoltage() {
        // raw value in 10 mV: 0 none, below 3.6 V 1 %, then (raw - 360) * 100 / 55, at most 100
        val percents = listOf(0, 300, 360, 405, 415, 450).map { raw ->
            answers(bytes(0xFD, 0xC3, 0, raw and 0xFF, raw shr 8, 0, 0), questions = listOf { BleApis.getBt() })[0]
        }
        // 0 gives 0. 300 is below 360, so 1 %. 360 gives 0 by the formula. 405 gives 81. 415 gives
        // exactly 100. 450 would give 163, so it is capped at 100.
        assertEquals(listOf(0, 1, 0, 81, 100, 100), percents)
    }
}
