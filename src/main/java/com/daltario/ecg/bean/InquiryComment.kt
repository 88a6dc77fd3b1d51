package com.daltario.ecg.bean

/**
 * 问诊记录对话框评论数据
 */
data class InquiryComment(
        var doctor_id: String,
        var createTime:Long,
        var name: String,
        var id: String,
        var starLevel: Int,
        var customer_id: String,
        var content: String,
        var inquiry_doctor_id: String
)
