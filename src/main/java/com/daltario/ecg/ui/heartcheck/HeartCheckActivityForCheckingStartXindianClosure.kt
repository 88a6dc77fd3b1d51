/*
 * Handles the server reply to a start request as an RxSubscriber. On an ok response it launches a
 * coroutine in the activity's lifecycle scope that sets impedance mode on the device, starts
 * recording and then begins ECG data streaming, all in that order.
 */
package com.daltario.ecg.ui.heartcheck

import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.LogUtils
import com.daltario.ecg.EcgApp
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.cmd.BleApis
import com.daltario.ecg.cmd.BleDataUtils
import com.zhouyou.http.subsciber.IProgressDialog
import kotlinx.coroutines.launch
import net.torberex.library.api.ApiResponse

//开始返回之后的处理
class HeartCheckActivityForCheckingStartXindianClosure(
    private val checking: HeartCheckActivityForChecking,
    private val flag: Int,
    dialog: IProgressDialog
) : RxSubscriber<String?>(checking, dialog) {
    /**
     * A response that is not ok does nothing here.
     */
    override fun onSuccFullData(t: ApiResponse<String?>) {
        if (t.isOk()) {
            //给设备写入是否阻抗检测模式
            checking.lifecycleScope.launch {
                // Impedance mode is switched on only when flag is 24; any other flag writes the
                // normal mode.
                val write = BleApis.zukang(flag == 24)
                LogUtils.d((if (flag == 3) "阻抗模式" else "正常模式") + write)
                // Gender "2" maps to byte 0 and anything else, a null gender included, maps to 1;
                // a null userInfo or name makes !! throw.
                val taskID = BleApis.startCK(
                    HeartCheckActivityForChecking.fileName,
                    EcgApp.userInfo?.name!!,
                    (if (EcgApp.userInfo?.gender == "2") 0 else 1).toByte(),
                    checking.age.toByte()
                )

                // Only a task ID of 0 sends the streaming command; any other value leaves the
                // device without it and reports nothing.
                if (taskID == 0) {
                    //此时设备才真正变为采集状态，重新写入开始进行心电数据传输的状态
                    val startDian = BleDataUtils.startXinDian()
                    checking.writeCmd(startDian)
                }
            }

        }
    }


}
