/*
 * Shows live multi-lead ECG traces from a connected BLE device and lets the user start or stop a
 * monitoring session and save a snapshot of the trace. Device state comes from BleDataService
 * LiveData: the activity finishes when the current device becomes null, and the start button label
 * follows isStartCk. Starting creates a server record under a fresh short id kept in the companion
 * fileName and posts OpenSocket(true). Stopping goes through a confirmation dialog and then
 * stopCheck. Samples arrive as DataEvent on a background thread and are expanded into twelve
 * channels before being drawn.
 */
package com.daltario.ecg.ui.heartcheck

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cn.com.heaton.blelibrary.ble.queue.RequestTask
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toast
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.bean.MyDevice
import com.daltario.ecg.cmd.BleDataUtils
import com.daltario.ecg.event.DataEvent
import com.daltario.ecg.event.OpenSocket
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.account.UserInfoActivity
import com.daltario.ecg.ui.checking.CheckingMainActivity
import com.daltario.ecg.ui.heartcheck.ecg.EcgSurfaceView
import com.daltario.ecg.ui.pop.CommonDialog
import com.daltario.ecg.ui.pop.DeviceInfoPopView
import com.daltario.ecg.utils.UUID8
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.ui.newLoading
import net.torberex.library.base.widgets.HeaderBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class HeartCheckActivityForChecking : BaseActivity() {

    /**
     * Built once on first use and reused by the header button and by onBackPressed, so the same
     * instance can be checked with isShow.
     */
    private val deviceInfoDialog: BasePopupView by lazy {
        XPopup.Builder(this)
            .asCustom(DeviceInfoPopView(this, this))
    }

    internal val loading: Dialog by lazy {
        newLoading(this, "正在生成片段图")
    }

    /**
     * Starts from BleDataService.curDevice. startXindian falls back to the first connected device
     * when it is null. While it is null, the header dialog does not open and writeCmd does
     * nothing.
     */
    var device: MyDevice? = null

    private var userInfoDialog: BasePopupView? = null

    override fun getLayoutId(): Int = R.layout.activity_heartcheck

    companion object {
        /**
         * Shared by every instance and overwritten with a new id each time a session starts.
         */
        var fileName = ""
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Paired with unregister in onDestroy. Without it, onDataEvent never receives samples.
        EventBus.getDefault().register(this)
        initBtns()
        device = BleDataService.curDevice.value
        BleDataService.curDevice.observe(this) {
            if (it == null) {
                device = null
                finish()
            }
        }
        // A null value is ignored, so the button keeps its layout text until a value is posted.
        BleDataService.isStartCk.observe(this) {
            if (it != null) {
                if (it) findViewById<QMUIRoundButton>(R.id.mCheckStartBtn).text = "停止监测"
                else findViewById<QMUIRoundButton>(R.id.mCheckStartBtn).text = "开始监测"
            }
        }
    }

    private fun initBtns() {
        findViewById<HeaderBar>(R.id.mHeaderBar).rightTv.click {
            device?.let {
                deviceInfoDialog.show()
            }
        }

        findViewById<QMUIRoundButton>(R.id.mCheckStartBtn).click {
            // All three profile fields must be non-empty before monitoring. The age getter parses
            // birthday with a non-null assertion and relies on this check.
            if (EcgApp.userInfo?.name.isNullOrEmpty()
                || EcgApp.userInfo?.gender.isNullOrEmpty()
                || EcgApp.userInfo?.birthday.isNullOrEmpty()
            ) {
                userInfoDialog = XPopup.Builder(this)
                    .asCustom(CommonDialog.create(
                        this,
                        "您还未补全个人资料，无法开始监测",
                        "取消",
                        "补全资料",
                        {
                            startActivity<UserInfoActivity>()
                        })
                    )
                    .show()
            } else {
                // A running session, or no known device, leads to the stop-confirmation path. With
                // device null, startXindian still tries the first connected device and returns
                // silently if there is none.
                if (BleDataService.isStartCk.value == true || device == null) {
                    startXindian(false)
                } else {
                    lifecycleScope.launch(
                        block = HeartCheckActivityForCheckingPrepareStartClosure(this@HeartCheckActivityForChecking)
                    )
                }
            }
        }
        findViewById<QMUIRoundButton>(R.id.mCreatPartBtn).click {
            // A snapshot is only allowed while a session is running.
            if (BleDataService.isStartCk.value != true) {
                toast("请先开始监测！")
                return@click
            }
            val bitmap = findViewById<EcgSurfaceView>(R.id.mEcgView2).createPartBitmap()
            // A null bitmap means the view has not yet buffered enough trace for a snapshot.
            if (bitmap == null) {
                toast("片段图长度不够，请稍后")
            } else {
                loading.show()
                doAsync(task = HeartCheckActivityForCheckingSavePartImageClosure(this@HeartCheckActivityForChecking, bitmap))
            }
        }
    }

    fun startXindian(start: Boolean, flag: Int = 24) {
        if (this.device == null) {
            // The elvis return exits the whole method when no device is connected, so neither
            // branch runs.
            device = CheckingMainActivity.ble.connectedDevices.firstOrNull() ?: return
        }
        if (start) {
            // postValue is asynchronous, so the button label changes later through the isStartCk
            // observer.
            BleDataService.isStartCk.postValue(true)

            fileName = UUID8.generateShortUuid()
            Apis.addFile(
                device!!.bleAddress.replace(":", ""),
                fileName,
                false
            )
                .bindToLifecycle(this)
                .subscribe(
                    HeartCheckActivityForCheckingStartXindianClosure(
                        this,
                        flag,
                        getLoading(this@HeartCheckActivityForChecking, "正在创建记录")
                    )
                )
            //open socket
            EventBus.getDefault().post(OpenSocket(true))
        } else {
            // Strips colons and upper-cases the address. For example, "aa:bb:cc:dd:ee:ff" becomes
            // "AABBCCDDEEFF".
            val mac = device?.bleAddress?.replace(":", "")?.uppercase(Locale.getDefault())!!
            XPopup.Builder(this)
                .asConfirm(
                    "提示",
                    "确定要停止监测？",
                    "取消",
                    "确定",
                    {
                        stopCheck(mac)
                    },
                    {

                    },
                    false
                )
                .show()
        }
    }

    /**
     * The steps run in a fixed order: clear the running flag, send the first stop command, close
     * the socket, notify the server, then send the second command after a 500 ms gap. Because the
     * coroutine is in lifecycleScope, leaving the activity during the delay cancels the second
     * write.
     */
    fun stopCheck(mac: String) {
        lifecycleScope.launch {
            BleDataService.isStartCk.postValue(false)
            writeCmd(BleDataUtils.stopCK())
            EventBus.getDefault().post(OpenSocket(false))
            Apis.stopCheck(mac)
                .bindToLifecycle(this@HeartCheckActivityForChecking)
                .subscribe()
            delay(500)
            writeCmd(BleDataUtils.stopXinDian())
        }
    }

    /**
     * Subtracts the birth year from the current year, then subtracts one more if this year's
     * birthday has not come yet. For example, with a 30-year gap, the same month and today's day
     * 10 before birth day 20, the result is 29. Calendar.MONTH is zero-based on both sides, so the
     * comparison is unaffected. A birthday string not in yyyy-MM-dd form makes parse throw.
     */
    val age: Int get() {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val birthday = dateFormat.parse(EcgApp.userInfo!!.birthday)!!
        val birthdayTimer = Calendar.getInstance()
        val todayTimer = Calendar.getInstance()
        val current_year = todayTimer.get(Calendar.YEAR)
        val current_month = todayTimer.get(Calendar.MONTH)
        val current_day = todayTimer.get(Calendar.DAY_OF_MONTH)
        birthdayTimer.time = birthday
        val birthday_year = birthdayTimer.get(Calendar.YEAR)
        val birthday_month = birthdayTimer.get(Calendar.MONTH)
        val birthday_day = birthdayTimer.get(Calendar.DAY_OF_MONTH)
        var age = current_year - birthday_year
        if (current_month <= birthday_month) {
            if (current_month == birthday_month) {
                if (current_day < birthday_day) {
                    age--
                }
            } else {
                age--
            }
        }
        return age
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Does nothing without a device. Otherwise the command goes through the BLE library's write
     * queue instead of being written directly.
     */
    internal fun writeCmd(cmd: ByteArray) {
        device?.let {
            CheckingMainActivity.ble.writeQueue(RequestTask.newWriteTask(it.bleAddress, cmd))
        }
    }

    //==============================================================================================
    // Event
    //==============================================================================================
    //心电数据
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onDataEvent(event: DataEvent) {
        Log.d("aaaa", "DataEvent")
        // The subscriber runs on a background thread, so the view text is set on the UI thread.
        runOnUiThread {
            findViewById<TextView>(R.id.mEcgStateTv)?.text =
                "导联状态：${event.isTuo}"
        }
        // Slots 0 and 1 hold the raw leads, slots 2 to 5 the derived limb leads and slots 6 to 11
        // the remaining event arrays. The loop reads indices 0 to 9, so data1 and data2 need at
        // least ten samples. With data1=100 and data2=60, integer math gives 2→-40, 3→-80, 4→70
        // and 5→10.
        val datas = SparseArray<List<Int>>()
        datas.put(0, event.data1.toMutableList())
        datas.put(1, event.data2.toMutableList())
        val data3 = mutableListOf<Int>()
        val data4 = mutableListOf<Int>()
        val data5 = mutableListOf<Int>()
        val data6 = mutableListOf<Int>()
        for (i in 0 until 10) {
            data3.add(event.data2[i] - event.data1[i])
            data4.add(0 - ((event.data1[i] + event.data2[i]) / 2))
            data5.add(event.data1[i] - event.data2[i] / 2)
            data6.add(event.data2[i] - event.data1[i] / 2)
        }
        datas.put(2, data3.toMutableList())
        datas.put(3, data4.toMutableList())
        datas.put(4, data5.toMutableList())
        datas.put(5, data6.toMutableList())
        datas.put(6, event.data11.toMutableList())
        datas.put(7, event.data12.toMutableList())
        datas.put(8, event.data13.toMutableList())
        datas.put(9, event.data14.toMutableList())
        datas.put(10, event.data15.toMutableList())
        datas.put(11, event.data16.toMutableList())
        findViewById<EcgSurfaceView>(R.id.mEcgView2)
            .addData(datas)
    }

    override fun onBackPressed() {
        // Back closes the device dialog first, then the profile dialog, and leaves the activity
        // only when neither is showing.
        if (deviceInfoDialog.isShow) {
            deviceInfoDialog.dismiss()
        } else if (userInfoDialog != null && userInfoDialog!!.isShow) {
            userInfoDialog!!.dismiss()
        } else {
            super.onBackPressed()
        }
    }
}
