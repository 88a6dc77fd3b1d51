/*
 * Pairs an interference duration with whether it counts as normal.
 */
package com.daltario.ecg.bean

data class CheckTypeDiffTime(
    //干扰时间
    var diffTime: Long,
    //干扰小于0.7s,不超过4s
    var isNormal: Boolean
)
