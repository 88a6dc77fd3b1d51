/*
 * Launches the scanner screen once camera and storage permissions are granted, then reads its text
 * result back. start records the request code in shared state that fetchResult later checks, so
 * start must run before the result is read.
 */
package com.daltario.ecg.utils

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.daltario.ecg.ui.scan.ScannerActivity

object QrCodeUtil {
    var requestCode = 1

    // 第一个参数: Activity / Fragment
    fun start(source: Any, reqCode: Int = 1) {

        requestCode = reqCode

        PermissionUtils.permission(
            PermissionConstants.CAMERA,
            PermissionConstants.CAMERA,
            PermissionConstants.STORAGE
        ).callback(object : PermissionUtils.SimpleCallback {
            override fun onGranted() {
                val clzz = ScannerActivity::class.java
                // A source that is neither an Activity nor a Fragment launches nothing.
                when (source) {
                    is Activity -> source.startActivityForResult(Intent(source, clzz), reqCode)
                    is Fragment -> source.startActivityForResult(
                        Intent(source.context, clzz),
                        reqCode
                    )
                }
            }

            override fun onDenied() {
                ToastUtils.showShort("\u6743\u9650\u62d2\u7edd\uff0c\u65e0\u6cd5\u4f7f\u7528\u626b\u63cf\u529f\u80fd")
            }

        }).request()

    }

    // 如果没有拿到结果，返回空的字符串
    fun fetchResult(reqCode: Int, data: Intent?): String {
        // An empty string comes back when data is null, the code differs from the one start
        // stored, or the result extra is absent.
        if (data != null && requestCode == reqCode) {
            return data.getStringExtra(ScannerActivity.KEY_RESULT) ?: ""
        }
        return ""
    }
}
