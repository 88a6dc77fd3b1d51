/*
 * Deduction record linking a customer, doctor and stock entry to a rights code.
 */
package com.daltario.ecg.api

/**
 * Counts such as onlineRemainTimes are Strings and need parsing before arithmetic.
 */
data class CheckByDoc(
    val customerId: String,
    val deductionNums: String,
    val doctorId: String,
    val goodsType: String,
    val member_stockId_id: String,
    val onlineRemainTimes: String,
    val onlineTotalTimes: String,
    val rightsCode: String,
    val usedId: String,
    val isFinish: String//0否 1是
)
