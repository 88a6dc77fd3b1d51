/*
 * A bottom sheet that shows details of the connected ECG device and offers close and disconnect
 * buttons. Each time it is shown, a coroutine in the owner's lifecycle scope waits for the show
 * animation, then reads battery, storage and device time one after another and writes each into
 * its row. On dismiss that coroutine is cancelled and the rows are reset to the querying text, so
 * every opening starts fresh. Storage and time are not read during a wifi transfer, and storage is
 * not read while monitoring runs.
 */
package com.daltario.ecg.ui.pop

import android.content.Context
import android.util.Log
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.widget.SuperLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.cmd.BleApis
import com.daltario.ecg.event.BleCmdWriteEvent
import com.daltario.ecg.service.BleDataService
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class DeviceInfoPopView(context: Context, val ower: LifecycleOwner) : BottomPopupView(context) {
    override fun getImplLayoutId() = R.layout.dialog_device_info
    private var job: Job? = null

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.mCloseBtn).click {
            dismiss()
        }
        findViewById<TextView>(R.id.mDisconnectBtn).click {
            // Disconnecting is refused while monitoring runs; otherwise a confirm dialog
            // disconnects all devices and closes the sheet.
            if(BleDataService.isStartCk.value == true){
                context.toast("请停止监测后再断开当前设备")
                return@click
            }
            XPopup.Builder(context)
                .asConfirm("提示", "是否断开当前设备?") {
                    EcgApp.ble.disconnectAll()
                    dismiss()
                }.show()
        }
    }

    override fun doAfterDismiss() {
        super.doAfterDismiss()
        // Stops any unfinished query so it cannot write into the rows after the sheet is gone.
        job?.cancel()
        // The name and power rows need no reset because every show overwrites them.
        findViewById<SuperLayout>(R.id.mTimeTv).rightTextView().text = "正在查询"
        findViewById<SuperLayout>(R.id.mMemoryTv).rightTextView().text = "正在查询"
        findViewById<SuperLayout>(R.id.mPowerTv).rightTextView().text = "正在查询"
    }

    override fun doAfterShow() {
        super.doAfterShow()
        job = ower.lifecycleScope.launch {
            // Queries start only after the show animation's duration has passed.
            delay(XPopup.getAnimationDuration().toLong())

            findViewById<SuperLayout>(R.id.mNameTv).rightTextView().text =
                BleDataService.curDevice.value?.nameInServer
            val power = BleApis.getBt()
            findViewById<SuperLayout>(R.id.mPowerTv).rightTextView().text =
                "${power}%"

            // During a wifi transfer, both rows show a transfer notice and the remaining queries
            // are skipped.
            if(BleDataService.isWifiWorking.value == true ){
                findViewById<SuperLayout>(R.id.mTimeTv).rightTextView().text = "wifi数据传输中"
                findViewById<SuperLayout>(R.id.mMemoryTv).rightTextView().text = "wifi数据传输中"
                return@launch
            }
            val wifiPowerState = BleApis.getWifiPowerState()
            // Any positive wifi power state turns wifi off before storage and time are read.
            if(wifiPowerState > 0){
                BleApis.closeWifi()
            }

            if(BleDataService.isStartCk.value == true ){
                findViewById<SuperLayout>(R.id.mMemoryTv).rightTextView().text = "监测状态下不可查询"
            }else{
                val tf = BleApis.getTF()
                findViewById<SuperLayout>(R.id.mMemoryTv).rightTextView().text =
                    byte2FitMemorySize(tf * 1024L)
            }

            val date = BleApis.getDate()
            // Only state 0 counts as success; a null date also falls to the failure text. Only
            // minutes are zero-padded, so 9:5 shows as 9:05.
            if (date?.state == 0) {
                findViewById<SuperLayout>(R.id.mTimeTv).rightTextView().text =
                    "${date.y}-${date.mm}-${date.d} ${date.h}:${String.format("%02d", date.m)}"
            }else{
                findViewById<SuperLayout>(R.id.mTimeTv).rightTextView().text =
                    "获取失败"
            }
            if(date== null){
                findViewById<SuperLayout>(R.id.mTimeTv).rightTextView().text =
                    "获取失败"
            }
        }
    }

    private fun writeCmd(cmd: ByteArray) {
        EventBus.getDefault().post(BleCmdWriteEvent(cmd))
    }

    // 字节数转合适内存大小
    private fun byte2FitMemorySize(byteNum: Long): String {
        Log.d("存储空间",byteNum.toString())
        // Uses the largest unit the value reaches, so 1536 gives 1.50KB and a negative count gives
        // the error text. The decimal mark follows the device locale.
        return if (byteNum < 0) {
            "空间内存错误"
        } else if (byteNum < 1024) {
            String.format(Locale.getDefault(), "%.2fB", byteNum.toDouble())
        } else if (byteNum < 1048576) {
            String.format(Locale.getDefault(), "%.2fKB", byteNum.toDouble() / 1024)
        } else if (byteNum < 1073741824) {
            String.format(Locale.getDefault(), "%.2fMB", byteNum.toDouble() / 1048576)
        } else {
            String.format(Locale.getDefault(), "%.2fGB", byteNum.toDouble() / 1073741824)
        }
    }

}
