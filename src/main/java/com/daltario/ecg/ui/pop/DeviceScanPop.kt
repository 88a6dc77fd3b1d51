/*
 * Shows a centered popup with three panels for picking a BLE device: scanning, a list of scan
 * results and a bind confirmation. The caller switches panels by calling toScanView and
 * toResultView, and tapping a result row calls toBindView itself. All three panel methods look up
 * views in popupContentView, so they only work once the popup content exists. Cancelling the scan
 * sets MainHomeFragment.isScanCancel and stops EcgApp.ble's scan. A successful bind closes the
 * popup, passes the device to toBind and posts a DeviceConnectEvent on the default EventBus, in
 * that order.
 */
package com.daltario.ecg.ui.pop

import android.annotation.SuppressLint
import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.core.CenterPopupView
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.bean.MyDevice
import com.daltario.ecg.event.DeviceConnectEvent
import com.daltario.ecg.ui.main.MainHomeFragment

import org.greenrobot.eventbus.EventBus

@SuppressLint("ViewConstructor")
class DeviceScanPop(
    context: Context,
    private val toBind: (MyDevice) -> Unit
) : CenterPopupView(context) {

    /**
     * Built on first use, from onCreate; each row shows only the device's nameInServer.
     */
    private val adapter by lazy {
        object : BaseQuickAdapter<MyDevice, BaseViewHolder>(R.layout.item_device_scan) {
            override fun convert(helper: BaseViewHolder, item: MyDevice) {
                helper.itemView.findViewById<TextView>(R.id.mEcgName).text = item.nameInServer
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        popupContentView.findViewById<TextView>(R.id.mScanCancelBtn).click {
            // The flag is raised before stopScan runs, so anything that reacts to the scan ending
            // can tell a user cancel from a normal finish.
            MainHomeFragment.isScanCancel=true
            EcgApp.ble.stopScan()
            dismiss()
        }
        popupContentView.findViewById<TextView>(R.id.mBindCancelBtn).click {
            dismiss()
        }

        popupContentView.findViewById<RecyclerView>(R.id.mList).vertical().adapter = adapter
        // A row tap moves straight to the bind panel for the device at that list position.
        adapter.setOnItemClickListener { _, _, position ->
            toBindView(adapter.getItem(position)!!)
        }
    }

    fun toScanView() {
        popupContentView.findViewById<ConstraintLayout>(R.id.mScanRoot)?.visible()
        popupContentView.findViewById<ConstraintLayout>(R.id.mBindRoot)?.gone()
        popupContentView.findViewById<LinearLayout>(R.id.mResultRoot)?.gone()
    }

    /**
     * Hides the scan and bind panels and shows the result list; setNewData swaps the whole list
     * for devices, so an empty list leaves the panel with no rows.
     */
    fun toResultView(devices: List<MyDevice>, scanAction: () -> Unit) {
        popupContentView.findViewById<ConstraintLayout>(R.id.mScanRoot)?.gone()
        popupContentView.findViewById<ConstraintLayout>(R.id.mBindRoot)?.gone()
        popupContentView.findViewById<LinearLayout>(R.id.mResultRoot)?.visible()

        // The re-scan listener is set again on every call, so only the latest scanAction runs.
        popupContentView.findViewById<TextView>(R.id.mReScanBtn).click {
            scanAction()
        }
        adapter.setNewData(devices)
    }

    fun toBindView(device: MyDevice) {
        popupContentView.findViewById<ConstraintLayout>(R.id.mScanRoot)?.gone()
        popupContentView.findViewById<LinearLayout>(R.id.mResultRoot)?.gone()
        popupContentView.findViewById<ConstraintLayout>(R.id.mBindRoot)?.visible()

        popupContentView.findViewById<TextView>(R.id.mDeviceName)?.text =
            device.nameInServer

        // The listener is replaced on each call, so the bind button acts on the device passed most
        // recently; it binds only if both bleAddress and nameInServer are non-empty, and otherwise
        // shows a toast saying binding failed and asking the user to choose another device.
        popupContentView.findViewById<TextView>(R.id.mBindBtn)?.click {
            if (device.bleAddress.isNotEmpty() && device.nameInServer.isNotEmpty()
            ) {
                dismiss()
                toBind(device)
                EventBus.getDefault().post(DeviceConnectEvent(device))
            } else {
                context.toast("绑定设备失败，请选择其他设备")
            }
        }
    }

    override fun getImplLayoutId() = R.layout.dialog_device_scan
}
