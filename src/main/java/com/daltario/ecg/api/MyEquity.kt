/*
 * Holds one customer's card entitlement record: card type and count, total times, used dynamic and
 * static checks, and expiry.
 */
package com.daltario.ecg.api

/**
 * Used-check counts are Strings while totalTimes is Int, so they must be parsed before any
 * remaining-count arithmetic.
 */
data class MyEquity(var goodsType:String,//卡类型
                    var customerId:String,
                    var number:Int,//卡数量
                    var totalTimes:Int,//总次数
                    var stockId:String,
                    var dynamicSumTimes:String,//动态已检次数
                    var staticSumTimes:String,//静态已检次数
                    var updateTime:Long,//时间
                    var endTime:String//过期时间

)
