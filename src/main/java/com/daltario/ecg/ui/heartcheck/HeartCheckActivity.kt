/*
 * Drives one ECG monitoring session for the connected Bluetooth device. It watches BleDataService
 * state to keep the start/stop button label current and to close the screen when the device
 * disappears. Starting registers a server file before recording; stopping sends device commands
 * and a server stop request in a fixed order. Incoming DataEvent samples are expanded into twelve
 * channels for mEcgView2, and a snapshot of that view can be saved as a part image. EventBus
 * registration lasts from initView to onDestroy.
 */
package com.daltario.ecg.ui.heartcheck

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.util.SparseArray
import androidx.lifecycle.lifecycleScope
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toast
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.bean.MyDevice
import com.daltario.ecg.cmd.BleDataUtils
import com.daltario.ecg.event.BleCmdWriteEvent
import com.daltario.ecg.event.DataEvent
import com.daltario.ecg.event.OpenSocket
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.account.UserInfoActivity
import com.daltario.ecg.ui.pop.CommonDialog
import com.daltario.ecg.ui.pop.DeviceInfoPopView
import com.daltario.ecg.utils.UUID8
import com.daltario.ecg.utils.UmengUtils
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_heartcheck.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.ui.newLoading
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class HeartCheckActivity : BaseActivity() {
    companion object {
        /**
         * Kept in the companion so the process holds a single current file name, which each new
         * start overwrites.
         */
        var fileName = ""
    }

    var device: MyDevice? = null

    private var userInfoDialog: BasePopupView? = null

    private val deviceInfoDialog: BasePopupView by lazy {
        XPopup.Builder(this).asCustom(DeviceInfoPopView(this, this))
    }

    internal val loading: Dialog by lazy {
        newLoading("正在生成片段图")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_heartcheck
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Registered before anything else so that DataEvent samples reach onDataEvent while this
        // screen is alive.
        EventBus.getDefault().register(this)
        initBtns()


        device = BleDataService.curDevice.value
        BleDataService.curDevice.observe(this) {
            // A null device ends the screen. Non-null updates are not copied into device, which
            // keeps the value read at startup.
            if (it == null) {
                device = null
                finish()
            }
        }

        BleDataService.isStartCk.observe(this) {
            // Null is ignored, so the label keeps its layout text until the service posts a real
            // state.
            if (it != null) {
                if (it) {
                    mCheckStartBtn.text = "停止监测"
                } else {
                    mCheckStartBtn.text = "开始监测"
                }
            }
        }
    }

    private fun initBtns() {
        mHeaderBar.rightTv.click {
            if (device != null) {
                UmengUtils.onEvent(this, "31")
                deviceInfoDialog.show()
            }
        }

        mCheckStartBtn.click {
            // Starting and stopping both need a name, gender and birthday. If any is missing, a
            // dialog offers the profile screen, and the dialog is kept so back can dismiss it.
            if (EcgApp.userInfo?.name.isNullOrEmpty()
                || EcgApp.userInfo?.gender.isNullOrEmpty()
                || EcgApp.userInfo?.birthday.isNullOrEmpty()
            ) {
                userInfoDialog =
                    XPopup.Builder(this).asCustom(
                        CommonDialog.create(
                            this@HeartCheckActivity,
                            "您还未补全个人资料，无法开始监测",
                            "取消",
                            "补全资料",
                            confirmListener = {
                                startActivity<UserInfoActivity>()
                            }
                        )
                    )
                        .show()
                return@click
            }

            if (BleDataService.isStartCk.value != true) {
                lifecycleScope.launch(block = HeartCheckActivityPrepareStartClosure(this@HeartCheckActivity))
            } else {
                // With a running staticEcgJob, a time below 60 blocks stopping. The flag passed on
                // is 24 when no job exists and 3 otherwise.
                if (BleDataService.staticEcgJob != null && BleDataService.staticEcgJob?.time!! < 60) {
                    toast("您的监测时长还不足1分钟，请继续监测。")
                    return@click
                }
                startXindian(
                    false,
                    if (BleDataService.staticEcgJob == null) 24 else 3
                )
            }
        }

        mCreatPartBtn.click {
            val ckStart = BleDataService.isStartCk.value
            // A part image needs an active session and enough drawn data; createPartBitmap
            // returning null means too little.
            if (ckStart != true) {
                toast("请先开始监测！")
                return@click
            }
            val bitmap = mEcgView2.createPartBitmap()
            if (bitmap == null) {
                toast("片段图长度不够，请稍后")
                return@click
            }
            loading.show()
            doAsync(task = HeartCheckActivitySavePartImageClosure(this, bitmap))
        }
    }

    /**
     * The start branch needs a non-null device. It marks monitoring as started before the server
     * answers, creates a new short file id and registers it under the colon-stripped address. Only
     * flag 3 sends true to addFile.
     */
    fun startXindian(start: Boolean, flag: Int) {
        if (start) {
            BleDataService.isStartCk.postValue(true)
            fileName = UUID8.generateShortUuid()
            device!!.bleAddress.replace(":", "").let {
                Apis.addFile(it, fileName, flag == 3)
                    .bindToLifecycle(this)
                    .subscribe(HeartCheckActivityStartXindianClosure(this, flag, getLoading("正在创建记录")))
            }
        } else {
            // Unlike the start path, the stop identity is also upper-cased. Flag 3 asks the user
            // to confirm first; other flags check the offset with the server before stopping.
            val identity = device?.bleAddress?.replace(":", "")?.toUpperCase()!!
            if (flag == 3) {
                XPopup.Builder(this).asConfirm("提示", "您确定要停止监测吗？", "取消", "确定", {
                    stopCheck(identity)
                }, {}, false)
                    .show()
            } else {
                Apis.checkOffset(identity)
                    .bindToLifecycle(this)
                    .subscribe(HeartCheckActivityConfirmStopSubscriber(this, identity, getLoading()))
            }
        }
    }

    fun stopCheck(mac: String) {
        // The first stop command goes out at once. After a coroutine delay of 500 ms the second
        // one is sent without blocking the UI thread.
        lifecycleScope.launch {
            BleDataService.isStartCk.postValue(false)
            writeCmd(BleDataUtils.stopCK())
            EventBus.getDefault().post(OpenSocket(false))
            BleDataService.stopTimer()
            Apis.stopCheck(mac).bindToLifecycle(this@HeartCheckActivity)
                .subscribe(HeartCheckActivityStopCheckSubscriber(this@HeartCheckActivity))
            BleDataService.staticEcgJob?.job?.cancel()
            // The screen opens DataMgrActivity only when no staticEcgJob exists, half a second
            // later.
            if (BleDataService.staticEcgJob == null) {
                Handler().postDelayed({
                    startActivity<DataMgrActivity>()
                }, 500)
            }
            delay(500)
            writeCmd(BleDataUtils.stopXinDian())
        }
    }

    /**
     * The year difference drops by one while this year's birthday is still ahead. With a birthday
     * in August and today in March, the month check subtracts one. On the birthday itself, equal
     * months and days keep the full difference. The birthday must parse as yyyy-MM-dd.
     */
    val age: Int get() {
        val formatter = SimpleDateFormat("yyyy-MM-dd")
        val birth: Date =
            formatter.parse(EcgApp.userInfo!!.birthday)!!
        val cal: Calendar = Calendar.getInstance()
        val yearNow: Int = cal.get(Calendar.YEAR)
        val monthNow: Int = cal.get(Calendar.MONTH)
        val dayOfMonthNow: Int = cal.get(Calendar.DAY_OF_MONTH)
        cal.time = birth
        val yearBirth: Int = cal.get(Calendar.YEAR)
        val monthBirth: Int = cal.get(Calendar.MONTH)
        val dayOfMonthBirth: Int = cal.get(Calendar.DAY_OF_MONTH)
        var age: Int = yearNow - yearBirth
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) {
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
     * Commands reach the device only through the event bus; whichever subscriber holds the
     * Bluetooth link writes them.
     */
    internal fun writeCmd(cmd: ByteArray) {
        EventBus.getDefault().post(BleCmdWriteEvent(cmd))
    }

    /**
     * Runs on a background thread, so only the label update is posted to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onDataEvent(event: DataEvent) {
        runOnUiThread {
            mEcgStateTv?.text = "导联状态：${event.isTuo}"
        }
        val list = SparseArray<List<Int>>()
        list.put(0, event.data1.toMutableList())
        list.put(1, event.data2.toMutableList())

        // leads derived from the two measured channels
        val tempList2 = arrayListOf<Int>()
        val tempList3 = arrayListOf<Int>()
        val tempList4 = arrayListOf<Int>()
        val tempList5 = arrayListOf<Int>()
        // Only the first 10 samples are combined, so data1 and data2 need at least that many.
        // Integer division truncates: with data1 100 and data2 40, channels 2 to 5 get -60, -70,
        // 80 and -10.
        for (i in 0 until 10) {
            tempList2.add(event.data2[i] - event.data1[i])
            tempList3.add(0 - (event.data1[i] + event.data2[i]) / 2)
            tempList4.add(event.data1[i] - event.data2[i] / 2)
            tempList5.add(event.data2[i] - event.data1[i] / 2)
        }

        list.put(2, tempList2.toMutableList())
        list.put(3, tempList3.toMutableList())
        list.put(4, tempList4.toMutableList())
        list.put(5, tempList5.toMutableList())

        // Channels 6 to 11 are passed through unchanged from the event's own arrays.
        list.put(6, event.data11.toMutableList())
        list.put(7, event.data12.toMutableList())
        list.put(8, event.data13.toMutableList())
        list.put(9, event.data14.toMutableList())
        list.put(10, event.data15.toMutableList())
        list.put(11, event.data16.toMutableList())

        mEcgView2.addData(list)
    }

    override fun onBackPressed() {
        // Back closes an open dialog first, device info before the profile prompt, and leaves the
        // screen only when neither is showing.
        if (deviceInfoDialog.isShow) {
            deviceInfoDialog.dismiss()
        } else if (userInfoDialog?.isShow == true) {
            userInfoDialog?.dismiss()
        } else {
            super.onBackPressed()
        }
    }
}
