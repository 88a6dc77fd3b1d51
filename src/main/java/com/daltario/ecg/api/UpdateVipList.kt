/*
 * Holds one goods entry with its prices, start and end times and upgrade descriptions as a data
 * class.
 */
package com.daltario.ecg.api

/**
 * Only isSelect is a var and defaults to 0, so it can change after construction; price and
 * diffPrice are strings, while original_price and proceeds are Ints.
 */
data class UpdateVipList(
    var isSelect: Int = 0,
    val doctorId:String,
    val end_time:Long,
    val goodsId:String,
    val goodsName:String,
    val goodsDesc:String,
    val goodsRightsDesc:String,
    val goodsType:String,
    val isstop:String,
    val number:Int,
    val original_price:Int,
    val price:String,
    val proceeds:Int,
    val start_time:Long,
    val status:String,
    val sysType:String,
    val updateTime:Long,
    val diffPrice:String,
    val upgradeDesc:String, // 升级描述
    val upgradePriceDesc:String,
    val vipRange:String
)
