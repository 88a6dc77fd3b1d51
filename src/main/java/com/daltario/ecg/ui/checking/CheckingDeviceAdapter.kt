/*
 * Binds each MyDevice to a list row. It labels the row with the server name or the BLE address,
 * styles it as connected or disconnected, and registers the row's four buttons for child-click
 * callbacks.
 */
package com.daltario.ecg.ui.checking

import android.graphics.Color

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.visible
import com.daltario.ecg.R
import com.daltario.ecg.bean.MyDevice
import kotlinx.android.synthetic.main.item_my_devices_checking.view.*

class CheckingDeviceAdapter : BaseQuickAdapter<MyDevice, BaseViewHolder>(R.layout.item_my_devices_checking) {
    override fun convert(helper: BaseViewHolder, item: MyDevice) {
        helper.itemView.apply {
            // Fall back to the BLE address when the server has no name for the device
            if (item.nameInServer.isEmpty()) {
                mDeviceName.text = item.bleAddress
            } else {
                mDeviceName.text = item.nameInServer
            }
            // Both branches set every state-dependent view, so a recycled row never keeps the
            // previous device's look. The data and ECG buttons show only while connected.
            if (item.isConnected) {
                mConnectBtn.text = "断开"
                mStateIv.setColorFilter(Color.BLUE)
                mStateTv.text = "蓝牙已连接"
                mStateTv.setTextColor(Color.BLUE)
                mDataBtn.visible()
                mEcgBtn.visible()
            } else {
                mConnectBtn.text = "连接"
                mStateIv.setColorFilter(Color.GRAY)
                mStateTv.text = "蓝牙未连接"
                mStateTv.setTextColor(Color.GRAY)
                mDataBtn.gone()
                mEcgBtn.gone()
            }
        }
        // The adapter's item-child click listener receives these clicks and tells the buttons
        // apart by view id.
        helper.addOnClickListener(R.id.mConnectBtn)
        helper.addOnClickListener(R.id.mNameBtn)
        helper.addOnClickListener(R.id.mEcgBtn)
        helper.addOnClickListener(R.id.mDataBtn)
    }
}
