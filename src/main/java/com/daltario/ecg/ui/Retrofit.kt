package com.daltario.ecg.ui

import com.daltario.ecg.api.Apis
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** 微信开放接口 */
fun getRetrofit(): Retrofit = Retrofit.Builder()
    .baseUrl(Apis.url("https://api.weixin.qq.com/"))
    .addConverterFactory(GsonConverterFactory.create())
    .build()
