/*
 * Permission callback for LoginActivity. When permission is granted it runs initSdk and then
 * doLogin, in that order. When it is denied it only shows a toast and does not attempt a login.
 */
package com.daltario.ecg.ui.account

import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils

class LoginPermissionCallback(private val activity: LoginActivity) : PermissionUtils.SimpleCallback {
    override fun onGranted() {
        activity.initSdk()
        activity.doLogin()
    }

    override fun onDenied() {
        ToastUtils.showShort("权限拒绝，无法登录应用")
    }
}
