package com.daltario.ecg.api

/**
 * 用户会员卡信息
 */

data class MemberCard(var createTime:String,//创建时间
                      var goodsId:String,//商品ID
                      var price:String,//商品价格
                      var startTime:String,//商品开始时间
                      var isstop:String,//是否过期
                      var endTime:String,//过期时间
                      var goodsName:String,
                      var goodsType:String,
                      var number:String//商品个数


)
