/*
 * Applies the bound-device list returned on resume. The first device of type 1 has its MAC and
 * name saved to shared preferences and shown on the home screen, and a scan starts if needed. An
 * empty list resets both labels and the saved values.
 */
package com.daltario.ecg.ui.main

import android.content.Context
import android.widget.TextView
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.BindDevice
import com.zhouyou.http.subsciber.IProgressDialog
import net.torberex.library.api.ApiResponse

class MainHomeFragmentOnResumeClosure(private val fragment: MainHomeFragment, context: Context,
                                      dialog: IProgressDialog) : RxSubscriber<BindDevice>(context, dialog) {

    override fun onSuccFullData(t: ApiResponse<BindDevice>) {
        super.onSuccFullData(t)
        if (!t.datas.isEmpty()) {
            // If no device has type 1, this returns without touching preferences or views.
            val device = t.datas.firstOrNull { it.devType == 1 } ?: return
            device.sp().putString("device_ecg",device.MAC)
            device.sp().putString("device_ecg_name",device.name)
            fragment.view?.findViewById<TextView>(R.id.mBindTv)?.text=device.name
            fragment.view?.findViewById<TextView>(R.id.mBindTv)?.let { fragment.toShowBindTvImg(it, true) }
            fragment.view?.findViewById<TextView>(R.id.mStartBtn)?.text = "开始监测"
            // A scan starts only when no device is connected and Bluetooth is enabled.
            if (!fragment.isConnectDevice() && fragment.ble.isBleEnable){
                fragment.scanDiveces()
            }
        } else {
            fragment.view?.findViewById<TextView>(R.id.mBindTv)?.text = "未绑定设备"
            fragment.view?.findViewById<TextView>(R.id.mStartBtn)?.text = "绑定设备"
            // Writes empty strings to the saved MAC and name instead of removing the keys.
            sp().putString("device_ecg","")
            sp().putString("device_ecg_name","")
        }
    }

    override fun onFail(code: Int, msg: String) {
        super.onFail(code, msg)
    }

}
