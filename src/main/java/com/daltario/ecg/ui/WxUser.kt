/*
 * Mutable record of a user's profile; data-class equality compares all eight fields.
 */
package com.daltario.ecg.ui

data class WxUser(
    var openid: String,
    var nickname: String,
    var sex: Int,
    var city: String,
    var province: String,
    var country: String,
    var headimgurl: String,
    var unionid: String
)
