/*
 * Carries a web authorization response: access and refresh tokens, expiry, user identifiers,
 * scope, and an error code with message.
 */
package com.daltario.ecg.ui

// 网页授权access_token及openid
data class TokenData(
    var errcode : Int,
    /**access_token 超时时间*/
    var expires_in : Int,
    /**网页授权接口调用凭证*/
    var access_token : String,
    /**用户刷新access_token*/
    var refresh_token : String,
    /**用户唯一标识*/
    var openid : String,
    var unionid : String,
    var scope : String,
    var errmsg : String
) {
    fun isOk(): Boolean {
        // Only an errcode of exactly zero counts as success.
        return errcode == 0
    }
}
