/*
 * Holds one inquiry's detail; only type and createTime are non-null, and every other field may be
 * absent.
 */
package com.daltario.ecg.api

data class InquiryDetailData(
    var type: Int,
    var createTime: String,
    var isDialogValid: String?,
    var isEvaluate: String?,
    var record_id: String?,
    var recordCreateTime: String?,
    var recordStatus: Int?,
    var reportFilePath: String?,
    var imagePath: List<String>?,
    var content: String?
) {

}
