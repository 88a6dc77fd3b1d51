package com.daltario.ecg.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * @Description   ：创建问诊时使用
 */
@Parcelize
data class InquiryUser(
    var id: String, //-1 是自己来问诊的，不为-1，是 customer的id
    var name: String,
    var gender: Int,
    var height: String,
    var weight: String,
    var age: String
) : Parcelable
