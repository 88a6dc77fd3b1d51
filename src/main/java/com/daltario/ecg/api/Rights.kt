package com.daltario.ecg.api

import java.io.Serializable

data class Rights(
        val Month_num: Int,//包月数量
        val isHave: String,
        val rightsDes: String,//会员描述
        val rightsName: String,
        val rightsCode: Int,
        val Month_numUsed: Int,
        val Year_num: Int,
        val Year_numUsed: Int
):Serializable
