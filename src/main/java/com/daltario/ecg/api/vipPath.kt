package com.daltario.ecg.api

//进入查看所有历史续费套餐路由


data class vipPath(
    val skipPath: String
)
