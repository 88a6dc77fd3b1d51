/*
 * Plain mutable holder for account fields, with no logic; the numeric fields start at zero.
 */
package com.daltario.ecg.bean

class LoginData {
    /**
     * Reading any lateinit string before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var avatorImgPath: String
    var createTime: Long = 0
    lateinit var customerInfo_id: String
    lateinit var id: String
    lateinit var loginPhone: String
    lateinit var name: String
    lateinit var passWord: String
    lateinit var status: String
    var updateTime: Long = 0
    var version = 0

    var token: String=""
    var roleType: String=""
    var drugstore_id: String=""
}
