/*
 * Warns that the upload takes a long time. On confirmation it stores the chosen file, then either
 * starts the wifi connection or sends the user to wifi setup first.
 */
package com.daltario.ecg.ui.heartcheck

import android.content.Intent
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.lxj.xpopup.XPopup
import com.daltario.ecg.bean.DataFile
import com.daltario.ecg.ui.pop.CommonDialog
import com.daltario.ecg.ui.wifi.WifiSettingV2Activity

internal class DataMgrUploadConfirm(
    private val fragment: DataMgrFragment,
    private val file: DataFile
) : () -> Unit {
    override fun invoke() {
        XPopup.Builder(fragment.requireContext())
            .asCustom(CommonDialog.create(fragment.requireContext(),
                "上传数据量大，所需时间较长，24小时监测约需要30分钟，请不要将心电监护仪移出当前WIFI环境。",
                "",
                "确定",
                {
                    // The file is stored before branching, so whichever path continues the upload
                    // can find it later.
                    fragment.curFile = file
                    // A per-device preference keyed by the fragment's mac records whether that
                    // device's network is configured. It defaults to false.
                    if (fragment.sp().getBoolean("device_name_" + fragment.mac, false)) {
                        fragment.connectToWifi()
                    } else {
                        fragment.toast("设备未配置网络，请先设置网络")
                        // Request code 999 lets the fragment match this screen's result when it
                        // returns.
                        fragment.startActivityForResult(
                            Intent(fragment.requireContext(), WifiSettingV2Activity::class.java),
                            999
                        )
                    }
                }
            )).show()
    }
}
