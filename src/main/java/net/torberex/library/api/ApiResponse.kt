/*
 * Generic Gson-mapped response envelope carrying a status code, a message, a single or list
 * payload, and paging info.
 */
package net.torberex.library.api

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("code")
    var code: Int = 0,
    @SerializedName("desc")
    var msg: String = "",
    @SerializedName("data")
    var data: T,
    @SerializedName("datas")
    var datas: MutableList<T> = mutableListOf(),
    @SerializedName("outputPage")
    var outputPage: OutputPage
) {
    /**
     * Success means the code equals 200.
     */
    fun isOk(): Boolean = code == 200
}
