/*
 * Lists the user's bound devices, highlights the one matching the current Bluetooth connection,
 * and lets the user unbind a device. initView sets up the list and the unbind-button handler, then
 * calls getData, which loads the devices from Apis.getBindDevice into the adapter. An unbind
 * request is refused while BleDataService.isStartCk is true. Otherwise Apis.getWifiState either
 * reports that the device is still uploading or opens a confirm dialog. After confirmation,
 * Apis.unBindDevice runs, and on success it disconnects Bluetooth, clears the stored device keys
 * and reloads the list through getData.
 */
package com.daltario.ecg.ui.home

import android.graphics.Color
import android.os.Bundle
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.vertical
import com.lxj.xpopup.XPopup
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.BindDevice
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.utils.UmengUtils
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_my_devices.*
import kotlinx.android.synthetic.main.item_my_devices.view.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading

class MyDevicesActivity : BaseActivity() {
    /**
     * The adapter is created lazily, so the first access in initView builds it before it is
     * attached to mListView.
     */
    private val adapter by lazy {
        object : BaseQuickAdapter<BindDevice, BaseViewHolder>(R.layout.item_my_devices) {
            override fun convert(helper: BaseViewHolder, item: BindDevice) {
                helper.itemView.run {
                    // Only devType 1 sets mDeviceName here. A recycled row of another type keeps
                    // whatever name text it already showed.
                    when (item.devType) {
                        1 -> {
                            mDeviceName.text = resources.getString(R.string.tv_device_name)
                        }
                    }

                    if (BleDataService.curDevice.value != null) {
                        // The connected address is compared without colons and case-insensitively.
                        // For example, "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF" and must equal
                        // item.MAC in upper case, so it matches only if MAC is stored without
                        // colons.
                        if (BleDataService.curDevice.value?.bleAddress?.replace(":", "")?.toUpperCase() == item.MAC.toUpperCase()) {
                            mStateIv.setColorFilter(Color.BLUE)
                            mStateTv.text =
                                resources.getString(R.string.tv_bluetooth_connected) + " ${item.name}"
                            mStateTv.setTextColor(Color.BLUE)
                            helper.addOnClickListener(R.id.mUnBindBtn)
                            // The early return skips the gray styling below, so only the connected
                            // row stays blue. The unbind click is registered on both paths.
                            return
                        }
                    }

                    mStateIv.setColorFilter(Color.GRAY)
                    mStateTv.text =
                        resources.getString(R.string.tv_bluetooth_no_connected) + " ${item.name}"
                    mStateTv.setTextColor(Color.GRAY)
                    helper.addOnClickListener(R.id.mUnBindBtn)
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_my_devices
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Adding a device is not wired up and only shows a toast.
        mAddBtn.click {
            toast(resources.getString(R.string.tv_un_default))
        }
        mListView.run {
            vertical().divider(0, 30).adapter = this@MyDevicesActivity.adapter
        }
        // 防止重复点击
        var lastTime = 0L
        adapter.setOnItemChildClickListener { _, view, position ->
            val currentTimeMillis = System.currentTimeMillis()
            // lastTime is captured by the listener. A click at 0 ms is accepted, one at 800 ms is
            // ignored, and one at 1200 ms is accepted.
            if (currentTimeMillis - lastTime > 1000) {
                lastTime = currentTimeMillis

                when (view.id) {
                    R.id.mUnBindBtn -> {
                        // Unbinding is blocked while monitoring is running, before any network
                        // call is made.
                        if (BleDataService.isStartCk.value == true) {
                            toast("请先停止监测!")
                            return@setOnItemChildClickListener
                        }

                        // The Wi-Fi state is queried with the colon-stripped MAC. onUpdating shows
                        // a toast, and only onIdel moves on to the confirm dialog.
                        Apis.getWifiState(
                            adapter.getItem(position)!!.MAC.replace(":", ""),
                            context = this,
                            lifecycleOwner = this,
                            onUpdating = {
                                toast("设备正在上传数据，请稍后再试")
                            },
                            onIdel = {
                                XPopup.Builder(this)
                                    .dismissOnTouchOutside(false)
                                    .asConfirm("提示", "是否解绑当前设备?") {
                                        // The unbind call sends the MAC as stored, not
                                        // colon-stripped. The item is read again by position when
                                        // the dialog is confirmed.
                                        Apis.unBindDevice(
                                            adapter.getItem(position)!!.MAC
                                        )
                                            .bindToLifecycle(this)
                                            .subscribe(object :
                                                RxSubscriber<String>(this@MyDevicesActivity, getLoading()) {
                                                override fun onSucc(t: String) {
                                                    toast("已解绑")
                                                    // After unbinding, every Bluetooth connection is
                                                    // dropped and the saved device and name keys are
                                                    // overwritten with empty strings.
                                                    EcgApp.ble.disconnectAll()
                                                    sp().putString("device_ecg", "")
                                                    sp().putString("device_ecg_name", "")
                                                    UmengUtils.onEvent(
                                                        this@MyDevicesActivity,
                                                        "13"
                                                    )
                                                    // The list is reloaded from the server rather than
                                                    // edited in place, so it reflects what the server
                                                    // now has.
                                                    getData()
                                                }

                                                override fun onFail(code: Int, msg: String) {
                                                    toast(msg)
                                                }
                                            })
                                    }.show()
                            }
                        )
                    }
                }
            }

        }
        // The first load runs after the listener is attached, so rows are clickable as soon as
        // they appear.
        getData()
    }

    fun getData() {
        Apis.getBindDevice()
            .bindToLifecycle(this)
            .subscribe(object :
                RxSubscriber<BindDevice>(this@MyDevicesActivity) {
                // The full response is used so that setNewData can replace the whole list with
                // t.datas.
                override fun onSuccFullData(t: ApiResponse<BindDevice>) {
                    super.onSuccFullData(t)
                    adapter.setNewData(t.datas)
                }

                // Failures are passed to the base subscriber only, and the current list is left as
                // it is.
                override fun onFail(code: Int, msg: String) {
                    super.onFail(code, msg)
                }
            })
    }
}
