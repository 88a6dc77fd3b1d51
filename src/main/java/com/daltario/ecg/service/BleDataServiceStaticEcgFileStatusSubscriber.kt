/*
 * Turns the server's file status for the static ECG upload into a toast shown on the UI thread.
 * Status "4" also removes the saved StaticEcgUtil.fileName preference and opens MainActivity with
 * an extra asking for the static report list. Status "3" shows a failure toast, and any other
 * status shows an in-progress toast.
 */
package com.daltario.ecg.service

import android.content.Intent
import com.lxj.androidktx.core.remove
import com.lxj.androidktx.core.runOnUIThread
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.daltario.ecg.api.FindDeviceFileStates
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.ui.main.StaticEcgUtil

class BleDataServiceStaticEcgFileStatusSubscriber internal constructor(private val service: BleDataService) :
        RxSubscriber<FindDeviceFileStates>(service) {
    override fun onSucc(t: FindDeviceFileStates) {
        if ("4" == t.fileStatus) {
            sp().remove(StaticEcgUtil.fileName)
            //已经上传
            val toStaticReportList = Intent(service, MainActivity::class.java)
            // NEW_TASK is required because a service, not an activity, starts it. CLEAR_TOP
            // removes activities above an existing MainActivity.
            toStaticReportList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            toStaticReportList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            toStaticReportList.putExtra("toStaticReportList", true)
            service.startActivity(toStaticReportList)
            runOnUIThread { service.toast("静态心电上传完成，请到我的报告申请医生分析") }
        } else if ("3" == t.fileStatus) {
            runOnUIThread { service.toast("静态心电上传失败 ，请稍后重试") }
        } else {
            //正在上传
            runOnUIThread { service.toast("静态心电上传中，请在查看报告中获取自动报告") }
        }
    }

}
