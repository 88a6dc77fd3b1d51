/*
 * Notice data: an audit state plus a title and content for display.
 */
package com.daltario.ecg.api

data class CheckIsUpdate(
    val audit: String,//审核中：true；非审核中：false
    val content: String,// 审核中或升级后的提示：剩余免费打印次数：X；公告内容：xxxx
    val title: String// 审核中或常规提示：请耐心等待；更新升级或公告：等
)
