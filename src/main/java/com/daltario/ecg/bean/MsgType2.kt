package com.daltario.ecg.bean

/**
 * 消息通知类, app的
 */
data class MsgType2(
    var create_time: Long,
    var notice_text: String,
    var notice_type: Int,
    var content_id: String,
    var notice_id: String,
    var unread: Int
)
