/*
 * Mutable record where only id, type and the three Long timestamps are non-null; equality compares
 * all nine properties.
 */
package com.daltario.ecg.api

data class ExpertData (
    var audioPath: String?,
    var content: String?,
    var createTime: Long,
    var cusReadTime: Long,
    var docReadTime: Long,
    var id: String,
    var imagePath: String?,
    var noReadCount: Int,
    var type: String
)
