/*
 * Notice summary record; as a data class, equality compares all four fields.
 */
package com.daltario.ecg.bean

data class MsgType(
    var create_time: Long,
    var notice_text: String,
    var notice_type: String,
    var unreadnum: Int
)
