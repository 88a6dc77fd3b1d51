/*
 * Tells the user the device is busy uploading and to try again later.
 */
package com.daltario.ecg.ui.heartcheck

import com.lxj.androidktx.core.toast

internal class DataMgrUploadingToast(private val fragment: DataMgrFragment) : () -> Unit {
    override fun invoke() {
        fragment.toast("设备正在上传数据，请稍后再试")
    }
}
