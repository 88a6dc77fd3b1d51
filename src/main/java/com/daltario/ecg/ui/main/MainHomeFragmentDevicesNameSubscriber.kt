/*
 * Handles the server's lookup of BLE devices found by a scan; isConnent is shared with the caller
 * through an AtomicReference. onSucc takes a single record with a MAC and a name, saves it as the
 * bound device, updates the labels, marks matching scanned devices as bound and posts a
 * DeviceConnectEvent for each. onSuccFullData does nothing further once isConnent holds true;
 * otherwise it copies server names onto the matching scanned devices and shows them in the
 * selection dialog.
 */
package com.daltario.ecg.ui.main

import android.content.Context
import android.widget.TextView

import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.device
import com.daltario.ecg.bean.MyDevice
import com.daltario.ecg.event.DeviceConnectEvent
import com.zhouyou.http.subsciber.IProgressDialog

import java.util.concurrent.atomic.AtomicReference

import net.torberex.library.api.ApiResponse

import org.greenrobot.eventbus.EventBus

class MainHomeFragmentDevicesNameSubscriber(private val fragment: MainHomeFragment
                           , private val devices: HashSet<MyDevice>
                           , private val isConnent: AtomicReference<Boolean?>
                           , activity: Context, loding: IProgressDialog)
    : RxSubscriber<device>(activity,loding) {
    override fun onSucc(t: device) {
        // A reply without a MAC or a name leaves the dialog open and the stored device unchanged.
        if (t?.MAC == null || t.name == null)
            return
        fragment.deviceSelectDialog.dismiss()
        sp().putString("device_ecg", t.MAC)
        sp().putString("device_ecg_name", t.name)
        fragment.view?.findViewById<TextView>(R.id.mBindTv)?.text = t.name
        fragment.view?.findViewById<TextView>(R.id.mBindTv)?.let { fragment.toShowBindTvImg(it, true) }
        fragment.view?.findViewById<TextView>(R.id.mStartBtn)?.text = "开始监测"
        devices.forEach {
            // The comparison removes colons but keeps letter case, so AA:BB matches AABB but not
            // aabb.
            if (t.MAC == it.bleAddress.replace(":", "")) {
                isConnent.set(true) //已在服务端绑定该设备
                it.isBind = true
                EventBus.getDefault().post(DeviceConnectEvent(it))
            }
        }
    }

    override fun onSuccFullData(t: ApiResponse<device>) {
        super.onSuccFullData(t)
        // Only true stops here; null or false goes on to build the selection list.
        if (isConnent.get() == true)
            return
        // tempDevicesName is rebuilt on each reply and keyed by the colon-separated bleAddress.
        fragment.tempDevicesName.clear()
        val list = arrayListOf<MyDevice>()
        devices.forEach { bleDevice ->
            t.datas.forEach {
                // The loops are nested, so a scanned device is added once for each server record
                // that matches it, and duplicate records produce duplicate list entries.
                if (it?.MAC == bleDevice.bleAddress.replace(":", "")) {
                    bleDevice.nameInServer =
                        it.name ?: ""
                    fragment.tempDevicesName[bleDevice.bleAddress] =
                        bleDevice.nameInServer
                    list.add(bleDevice)
                }
            }
        }
        fragment.showDevicesDialog(list)
    }


    /**
     * super.onFail is not called; a failure only shows a toast and closes the selection dialog.
     */
    override fun onFail(code: Int, msg: String) {
        fragment.toast("未发现设备")
        fragment.deviceSelectDialog.dismiss()
    }
}
