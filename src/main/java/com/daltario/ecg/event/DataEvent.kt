/*
 * One packet of ECG samples, with ten points in each lead array, plus heart rate, lead status text
 * and start time.
 */
package com.daltario.ecg.event

/** 一包心电数据：每导联 10 个点 */
class DataEvent {
    var dataToWeb = ""
    val data1 = IntArray(10)
    val data2 = IntArray(10)
    val data11 = IntArray(10)
    val data12 = IntArray(10)
    val data13 = IntArray(10)
    val data14 = IntArray(10)
    val data15 = IntArray(10)
    val data16 = IntArray(10)
    var hr = 0
    /** 导联状态 */
    var tuo = ""
    val isTuo get() = tuo
    var normal = true
    var startTime = 0L
}
