/*
 * Holds one order's amount, ids, status and content type, all as mutable strings.
 */
package com.daltario.ecg.api

data class Order(var amount:String, var orderId:String, var goodsId:String, var contentId:String, var customerId:String, var orderStatus:String, var contentType:String)
