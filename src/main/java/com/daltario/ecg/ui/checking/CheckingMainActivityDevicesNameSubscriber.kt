/*
 * Handles the server reply that maps device keys to names. For each device in the activity's list
 * whose colon-free address is a key, it stores the name and refreshes that row in the adapter.
 * Unmatched devices keep their current name, and a failed request changes nothing.
 */
package com.daltario.ecg.ui.checking

import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

import java.lang.reflect.Type

class CheckingMainActivityDevicesNameSubscriber(
    private val activity: CheckingMainActivity,
    dialog: IProgressDialog,
    type: Type
) : RxSubscriber<Map<String, String>>(activity, dialog, ctype = type) {

    override fun onSucc(data: Map<String, String>) {
        // Server keys are BLE addresses without colons
        for ((index, item) in activity.deviceList.withIndex()) {
            if (data.containsKey(item.bleAddress.replace(":", ""))) {
                val name = data[item.bleAddress.replace(":", "")] ?: ""
                item.nameInServer = name
                activity.adapter.notifyItemChanged(index)
            }
        }
    }

    override fun onFail(code: Int, info: String) {
    }
}
