/*
 * Mutable record of nineteen properties, mostly nullable strings; createTime and remainTimer are
 * the only non-null ones.
 */
package com.daltario.ecg.api

/**
 * Only content has a default of an empty string, so callers may omit it when passing arguments by
 * name, while every other property must be supplied.
 */
data class ExpertDetailData (
    var audioPath: String?,
    var content: String?="",
    var createTime: String,
    var imagePath: String?,
    var type: String?,
    var inquiry_id: String?,
    var isEnd: String?,
    var avatorImgPath: String?,
    var recordCreateTime: String?,
    var autoreportPath: String?,
    var record_id: String?,
    var recordStatus: String?,
    var reportFilePath: String?,
    var recordType: String?,
    var fileType: String?,
    var remainTimer: Long,
    var createTimeDoc: String?,
    var onlineRemainTimes: String?,
    var noticeNum: String?
)
