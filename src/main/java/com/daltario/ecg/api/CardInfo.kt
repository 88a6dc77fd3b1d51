package com.daltario.ecg.api

import java.io.Serializable

/**
 * Serializing this also writes rightsList, so Rights must be Serializable or writing fails. Times,
 * price and flags like isUsed remain unparsed strings.
 */
data class CardInfo(
    //    activeTime (string): 激活时间,
    //    createTime (string): 创建时间,
    //    endTime (string): 结束时间,
    //    goodsId (string): 商品ID,
    //    goodsName (string): 商品名字,
    //    goodsType (string): 商品类型,
    //    isUpgrade (string): 是否升级,
    //    isUsed (string): 是否使用过,
    //    orderId (string): 订单ID,
    //    payType (string): 支付方式,
    //    price (string): 卡价格,
    //    rightsList (Array[object]): 权益,
    //    stockId (string): 库存ID,
    //    vipRange (string): 会员范围
    val createTime: String,
    val isUsed: String,
    val activeTime: String,
    val goodsId: String,
    val goodsName: String,
    val goodsType: String,
    val orderId: String,
    val payType: String,
    val price: String,
    val rightsList: List<Rights>,
    val stockId: String,
    val vipRange: String,
    val endTime: String,
    val isUpgrade: String
) : Serializable
