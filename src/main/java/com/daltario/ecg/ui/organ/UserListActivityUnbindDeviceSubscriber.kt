/*
 * Handles the reply to a device-unbind request started from UserListActivity. On success it
 * confirms with a toast, disconnects every Bluetooth link and blanks both cached device entries
 * before logging the event. On failure it shows the server message.
 */
package com.daltario.ecg.ui.organ

import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.daltario.ecg.EcgApp
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.utils.UmengUtils
import com.zhouyou.http.subsciber.IProgressDialog

class UserListActivityUnbindDeviceSubscriber(val activity: UserListActivity, loading: IProgressDialog) : RxSubscriber<String>(activity, loading) {

    override fun onSucc(t: String) {
        activity.toast("已解绑")
        // 主动断开蓝牙
        EcgApp.ble.disconnectAll()
        // 清空本地缓存
        sp().putString("device_ecg", "")
        // 清空本地缓存
        sp().putString("device_ecg_name", "")
        UmengUtils.onEvent(context, "13")
    }

    override fun onFail(code: Int, msg: String) {
        activity.toast(msg)
    }

}
