/*
 * Mutable data class holding one data file record, with its device file name, lengths, upload
 * progress, state and server path as plain fields.
 */
package com.daltario.ecg.bean

data class DataFile(
        var id: String,
        var MAC: String,
        var createTime: String,
        var customer_id: String,
        var customer_info_id: String,
        var devfilename: String,
        var fileState: Int,
        var filelength: Int,
        var name: String,
        var record_id: String,
        var serverfilepath: String,
        var uploadlength: Int,
        var uploadRate: String,
        var is_static: Int
)
