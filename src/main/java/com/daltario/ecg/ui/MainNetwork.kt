/*
 * Declares Retrofit suspend calls to WeChat's OAuth and ticket endpoints: exchange a login code
 * for an access token, read user info with a token and openid, get an app token, and fetch a
 * ticket.
 */
package com.daltario.ecg.ui

import retrofit2.http.GET
import retrofit2.http.Query

interface MainNetwork {

    /**
     * grant_type defaults to authorization_code, so callers normally pass only the code.
     */
    @GET("sns/oauth2/access_token")
    suspend fun getAccessToken(
        @Query("code") code: String,
        @Query("grant_type") type: String = "authorization_code",
        @Query("appid") appId: String = "YOUR_WECHAT_APP_ID",
        @Query("secret") appSecret: String = "YOUR_WECHAT_APP_SECRET"
    ): TokenData

    @GET("cgi-bin/ticket/getticket")
    suspend fun getTicket(@Query("access_token") token: String, @Query("type") type: Int): WXQRData

    @GET("sns/userinfo")
    suspend fun getUserInfo(
        @Query("access_token") token: String,
        @Query("openid") openid: String
    ): WxUser


    @GET("cgi-bin/token")
    suspend fun getWXToken(
        @Query("grant_type") type: String,
        @Query("appid") appId: String,
        @Query("secret") appSecret: String
    ): WXQRData
}
