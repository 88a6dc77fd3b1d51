/*
 * Handles the server's reply to registering a BLE device under a MAC. On success it saves the MAC
 * and the fragment's current device name in shared preferences and updates the bind label, its
 * image and the start button text. On failure it shows a toast and disconnects every BLE device.
 */
package com.daltario.ecg.ui.main

import android.content.Context
import android.widget.TextView

import com.lxj.androidktx.core.d
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.daltario.ecg.R
import com.daltario.ecg.api.AddDevice
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class MainHomeFragmentAddDeviceToServerClosure(private val mac: String, private val fragment: MainHomeFragment, activity: Context, loding: IProgressDialog)
    : RxSubscriber<AddDevice>(activity, loding) {

    override fun onSucc(t: AddDevice) {
        sp().putString("device_ecg", mac)
        // mDevice may be null here: the stored name then falls back to an empty string, while the
        // label set on the next line receives null.
        sp().putString("device_ecg_name", fragment.mDevice?.nameInServer ?: "")
        fragment.view?.findViewById<TextView>(R.id.mBindTv)?.text = fragment.mDevice?.nameInServer
        fragment.view?.findViewById<TextView>(R.id.mBindTv)?.let { fragment.toShowBindTvImg(it, true) }
        fragment.view?.findViewById<TextView>(R.id.mStartBtn)?.text = "开始监测"
        d("开始监测","444444")
        if(t.heartHealthCard=="1") {
            fragment.showGiveVipDialog()
        }
    }

    override fun onFail(code: Int, msg: String) {
        super.onFail(code, msg)
        fragment.toast("绑定设备失败请重试!")
        fragment.ble.disconnectAll()
    }
}
