/*
 * Requests a set of runtime permissions through PermissionUtils and runs a callback only once all
 * of them are granted.
 */
package com.daltario.ecg.utils

import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils

// 申请权限，授权后执行 doNext
fun checkPermission(permissions: Array<String>, doNext: () -> Unit) {
    PermissionUtils.permission(*permissions)
        .callback(object : PermissionUtils.SimpleCallback {
            override fun onGranted() {
                doNext.invoke()
            }

            // On denial doNext is skipped and only a short toast is shown.
            override fun onDenied() {
                ToastUtils.showShort("\u6743\u9650\u62d2\u7edd\uff0c\u65e0\u6cd5\u5f00\u542f\u76d1\u6d4b")
            }
        })
        .request()
}
