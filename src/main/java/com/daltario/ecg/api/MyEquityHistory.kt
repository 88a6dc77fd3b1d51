package com.daltario.ecg.api

/**
 * All fields are vals, and isUsed and price are Strings, not Booleans or numbers.
 */
data class MyEquityHistory(
        val activeTime:String,//开始时间
        val customerId:String,//用户ID
        val isUsed:String,//是否使用过
        val orderNO:String,//订单号
        val goodsType:String,//卡类型
        val createTime:String,//创建时间
        val price:String,//卡价格
        val endTime:String,//过期时间
        val goodsName:String//卡名称

)
