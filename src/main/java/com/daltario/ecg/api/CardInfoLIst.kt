/*
 * Holds one purchased card order: goods, buyer phone, payment, price, validity window and its list
 * of Rights.
 */
package com.daltario.ecg.api

/**
 * startTime is a Long, while createTime and endTime are Strings.
 */
data class CardInfoLIst(
    val createTime: String,
    val endTime: String,
    val goodsId: String,
    val goodsName: String,
    val goodsType: String,
    val isUpgrade: Int,
    val loginPhone: String,
    val orderId: String,
    val payType: String,
    val price: String,
    val rightsList: List<Rights>,
    val startTime: Long,
    val stockId: String
)
