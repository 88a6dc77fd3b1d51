/*
 * Describes one membership right, with its monthly and yearly counts, both total and used. Gson
 * maps four capitalised JSON keys onto these fields, and Serializable lets instances go through
 * Java serialization.
 */
package com.daltario.ecg.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Rights(
        @SerializedName("Month_num") val month_num: Int,//包月数量
        val isHave: String,
        val rightsDes: String,//会员描述
        val rightsName: String,
        val rightsCode: Int,
        @SerializedName("Month_numUsed") val month_numUsed: Int,
        @SerializedName("Year_num") val year_num: Int,
        @SerializedName("Year_numUsed") val year_numUsed: Int
):Serializable
