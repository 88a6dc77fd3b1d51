/*
 * Holds order fields as mutable strings; package needs backticks because it is a Kotlin keyword.
 */
package com.daltario.ecg.api

data class WxOrder(
    var `package`: String,
    var appid: String,
    var sign: String,
    var mch_id: String,
    var body: String,
    var noncestr: String,
    var prepay_id: String,
    var timestamp: String
)
