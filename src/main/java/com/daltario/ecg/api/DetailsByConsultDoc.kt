/*
 * Holds one consultation message: its creation time, type, end flag and content.
 */
package com.daltario.ecg.api

data class DetailsByConsultDoc(
        val createTime: String,
        val type: String,
        val isEnd: String,
        val content: String//消息内容

)
