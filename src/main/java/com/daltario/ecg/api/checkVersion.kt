package com.daltario.ecg.api

/**
 * All fields are strings; forceUpdate holds "0" or "1" as text, not a boolean.
 */
data class checkVersion(
    //系统类型
    var sysType: String,
    //创建日期
    var createTime: String,
    //内部版本号
    var versionNumIn: String,
    //版本id
    var id: String,
    //是否强制更新 0:非强制更新 1:强制更新
    var forceUpdate: String,
    //更新说明
    var updateContent: String,
    //版本存储路径
    var appPath: String,
    //更新标题
    var updateTitle: String,
    //外部版本号
    var versionNumOut: String
)
