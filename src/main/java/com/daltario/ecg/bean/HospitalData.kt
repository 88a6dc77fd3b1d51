package com.daltario.ecg.bean

/**
 * 医院对象信息数据
 */
data class HospitalData(
        var title: String,
        var hospital_id: String,
        var hospital_name: String
)
