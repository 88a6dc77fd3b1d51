/*
 * Wraps one signed time offset; e.g. -3 means three seconds too small.
 */
package com.daltario.ecg.bean

data class CheckOffsetData(

    //相差的时间，以秒为单位（正数代表偏大，负数代表偏小）
    var diff: Int
)
