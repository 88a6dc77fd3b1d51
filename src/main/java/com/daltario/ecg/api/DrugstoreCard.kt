/*
 * Mutable holder of five integer counters, all required, with data-class equality and copy over
 * them.
 */
package com.daltario.ecg.api

data class DrugstoreCard (
    var lastCardNum: Int,
    var cardNum: Int,
    var dynamicSumTimes: Int,
    var freeDynamicSumTimes: Int,
    var remainingTimes: Int
)
