/*
 * Posted to the UI thread after decoding: a non-null result goes to showScanResult, and null shows
 * a toast.
 */
package com.daltario.ecg.ui.main

import com.lxj.androidktx.core.toast

class ParsePhotoResultRunnable(
    private val result: String?,
    private val fragment: MyFragment
) : Runnable {
    override fun run() {
        if (result != null) {
            fragment.showScanResult(result);
        } else {
            fragment.toast("未识别到医院信息");
        }
    }

}
