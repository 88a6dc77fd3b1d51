/*
 * Pairs a dialog-validity flag with a doctor id; both must be non-null.
 */
package com.daltario.ecg.api

data class InquiryId(
    var isDialogValid: String,
    var inquiry_doctor_id: String,
) {
}
