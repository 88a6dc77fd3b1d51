/*
 * Parcelable record of one automatic upload and its compressed result file.
 */
package com.daltario.ecg.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AutoReportData(
    //自动上传的那一刻的创建时间
    var createTime: Long,
    var id: String,
    var record_id: String,
    //0为压缩成功，1压缩失败
    var result: String,
    var resultPath: String,
    //生成文件那一刻的创建时间
    var fileCreateTime: Long,
    var name: String,
) : Parcelable
