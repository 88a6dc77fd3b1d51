/*
 * Data class holding three string identifiers: doctor_id, id and inquiry_doctor_id.
 */
package com.daltario.ecg.api

data class AddByConsultByDoc(
    val doctor_id: String,
    val id: String,
    val inquiry_doctor_id: String
)
