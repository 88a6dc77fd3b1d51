/*
 * Logs at debug level whether BLE library initialization succeeded, including the failure code
 * when it fails, and does nothing else.
 */
package com.daltario.ecg.ui.checking

import cn.com.heaton.blelibrary.ble.Ble

import com.blankj.utilcode.util.LogUtils

class CheckingMainActivityBleInitCallback : Ble.InitCallback {
    override fun failed(failedCode: Int) {
        LogUtils.d("ble -> init failed: $failedCode")
    }

    override fun success() {
        LogUtils.d("ble -> init success")
    }
}
