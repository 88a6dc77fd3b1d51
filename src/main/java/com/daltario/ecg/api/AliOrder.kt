package com.daltario.ecg.api

/**
 * Only createTime and updateTime are Long; amount, isRed and orderStatus stay String, so nothing
 * here parses or checks them.
 */
data class AliOrder(
    //  amount (string): 金额,
    //  contentId (string): 内容ID,
    //  contentType (string): 内容类型,
    //  createTime (long): 创建时间,
    //  customerId (string): 用户ID,
    //  isRed (string): 红码标识,
    //  orderId (string): 订单ID,
    //  orderStatus (string): 订单状态,
    //  orderStr (string): 支付宝orderStr,
    //  payType (string): 支付方式,
    //  updateTime (long): 更新时间

    var amount: String,
    var orderStr: String,
    var payType: String,
    var createTime: Long,
    var orderId: String,
    var contentId: String,
    var customerId: String,
    var orderStatus: String,
    var isRed: String,
    var updateTime: Long,
    var contentType: String,
)
