package com.daltario.ecg.api

/**
 * Every count is an Int, so it can be compared without parsing.
 */
data class MsgCount(
        var unreadnum:Int,//消息条数
        var unUploadNum:Int,//未上传条数
        var devAllNum:Int//设备总数

)
