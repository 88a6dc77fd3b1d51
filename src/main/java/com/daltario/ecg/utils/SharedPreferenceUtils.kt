/*
 * Stores the selected user as JSON and a privacy-agreement flag in shared preferences, and reads
 * each back under the same key.
 */
package com.daltario.ecg.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lxj.androidktx.core.putBoolean
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.remove
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toJson
import com.daltario.ecg.bean.UserInfo

object SharedPreferenceUtils {

    // 选择的用户
    private val SELECT_USER ="SELECT_USER"

    private const val KEY_PRIVACY_AGREEMENT = "privacy_agreement"


    /**
     * 设置选择的用户
     */
    fun setSelectUser(userInfo: UserInfo) {
        // The user is serialized with toJson so that getSelectUser can rebuild it with Gson.
        sp().putString(SELECT_USER, userInfo.toJson())
    }


    /**
     * 获取选择的用户
     */
    fun getSelectUser(): UserInfo? {
        // Null is returned only when this read yields null; any other string is handed to Gson.
        val json = sp().getString(SELECT_USER, "")
        if (json != null) {
            val type = object : TypeToken<UserInfo>() {}.type
            return Gson().fromJson(json, type)
        }
        return null
    }

    /**
     * 清除选择的用户信息
     */
    fun clearSelectUser() {
        sp().remove(SELECT_USER);
    }


    fun setAgreePrivacyAgreement(value: Boolean) {
        sp().putBoolean(KEY_PRIVACY_AGREEMENT, value)
    }


    fun hasAgreePrivacyAgreement(): Boolean {
        // Defaults to false until setAgreePrivacyAgreement has stored a value.
        return sp().getBoolean(KEY_PRIVACY_AGREEMENT, false)
    }

}
