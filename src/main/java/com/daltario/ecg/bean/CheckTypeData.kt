/*
 * Pairs a device file name with a millisecond difference and a string static flag.
 */
package com.daltario.ecg.bean

data class CheckTypeData(
    var devfilename: String,
    //毫秒
    var diffTime: Long,
    var is_static: String
)
