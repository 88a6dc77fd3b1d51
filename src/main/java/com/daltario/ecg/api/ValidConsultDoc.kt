/*
 * Pairs a validity flag, held as a string, with an inquiry doctor id.
 */
package com.daltario.ecg.api

data class ValidConsultDoc(
    val isValid:String,
    val inquiry_doctor_id: String // 问诊医生id
)
