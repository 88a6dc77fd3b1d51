/*
 * Drives a manual Bluetooth test screen for an ECG device. One button scans for a single fixed
 * address, connects, and enables notifications whose payloads go to BleParse; once connected, the
 * same button starts a 100-round storage-and-recording test. Connection state is shared through
 * curDevice, which is set only after notifications succeed and cleared on disconnect, while
 * isStartTest keeps a second test loop from starting. Two other buttons create and stop a
 * countdown-driven StaticEcgJob held in BleDataService. Leaving the screen disconnects every
 * device.
 */
package com.daltario.ecg

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import cn.com.heaton.blelibrary.ble.Ble
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback
import cn.com.heaton.blelibrary.ble.queue.RequestTask
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toast
import com.daltario.ecg.bean.MyDevice
import com.daltario.ecg.cmd.BleApis
import com.daltario.ecg.cmd.BleDataUtils
import com.daltario.ecg.cmd.BleParse
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.main.StaticEcgJob
import kotlinx.android.synthetic.main.activity_test.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.torberex.library.base.ui.BaseActivity

class TestActivity : BaseActivity() {

    private var isStartTest = false

    private var job: Job? = null

    private val ble: Ble<MyDevice> by lazy {
        EcgApp.ble
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_test
    }

    /**
     * This empty override does not call super, so the back key does nothing on this screen.
     */
    override fun onBackPressed() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        mCoroutineBtn.click {
            BleDataService.staticEcgJob = StaticEcgJob()
            BleDataService.staticEcgJob?.apply {
                // Clears the shared reference once the job ends, whether it was cancelled by the
                // countdown or by the stop button.
                job.invokeOnCompletion {
                    BleDataService.staticEcgJob = null
                }
                // Counts down from 20 seconds and cancels the job when it reaches zero
                lifecycleScope.launch(Dispatchers.Default + job) {
                    var i = 20
                    while (job.isActive) {
                        time = i
                        delay(1000)
                        println(i)
                        // Post-decrement compares before subtracting. With i starting at 20, the
                        // first pass sets time to 20 and leaves i at 19. The cancel comes on the
                        // 21st pass, about 21 seconds in, after time was set to 0.
                        if (i-- == 0) {
                            job.cancel()
                        }
                    }
                }
            }
        }
        mStopBtn.click {
            BleDataService.staticEcgJob?.apply {
                // Stopping is refused while time is above 10, which is roughly the first ten
                // seconds of the countdown.
                if (time >10){
                    ToastUtils.showShort("时间不够")
                }else{
                    if (job.isActive) {
                        job.cancel()
                    }
                }

            }
        }
        mTest100Btn.click {
            // curDevice stays null until notifications are enabled, so presses made before then
            // start another scan.
            if (curDevice == null) {
                ble.startScan(object : BleScanCallback<MyDevice>() {
                    override fun onLeScan(device: MyDevice, rssi: Int, scanRecord: ByteArray?) {
                        if (device.bleAddress == "D7:BD:04:04:D4:75") {
                            connect(device)
                            // Scanning stops as soon as the target address is seen.
                            ble.stopScan()
                        }
                    }
                })
            } else if (!isStartTest) {
                test()
            }
        }
    }

    private var curDevice: MyDevice? = null

    // Runs 100 rounds of status queries followed by a 15-second card recording
    private fun test() {
        mResult.text = ""
        job = lifecycleScope.launch {
            isStartTest = true
            for (i in 1..100) {
                mResult.append("第${i}次测试==开始\n")
                val wifi = BleApis.getWifiPowerState()
                val ck = BleApis.getCkState()
                val bt = BleApis.getBt()
                val tf = BleApis.getTF()
                mResult.append("第${i}次测试==wifi电源${wifi},存卡状态${ck},电量${bt},空间${tf}\n")
                // The arguments are derived from the round number. For example, round 7 sends
                // "00000007", "7", byte 3 and byte 7.
                val result = BleApis.startCK(String.format("%08d", i), i.toString(), (i / 2).toByte(), i.toByte())
                mResult.append("第${i}次测试==存卡开始${result}\n")
                // Only a zero result counts as success. In that case recording is started, left
                // running for 15 seconds, then stopped before storage is ended. Any other value is
                // logged to mFailResult.
                if (result == 0) {
                    ble.writeQueue(RequestTask.newWriteTask(curDevice?.bleAddress, BleDataUtils.startXinDian()))
                    delay(15000)
                    ble.writeQueue(RequestTask.newWriteTask(curDevice?.bleAddress, BleDataUtils.stopXinDian()))
                    ble.writeQueue(RequestTask.newWriteTask(curDevice?.bleAddress, BleDataUtils.stopCK()))
                } else {
                    mFailResult.append("第${i}次存卡失败==${result}\n")
                }
                mResult.append("第${i}次测试==结束\n")
                // Successful rounds take at least 17 seconds each and failed ones at least 2
                // seconds.
                delay(2000)
            }
            isStartTest = false
        }
    }

    internal fun connect(device: MyDevice) {
        ble.connect(device, object : BleConnectCallback<MyDevice>() {
            override fun onConnectionChanged(device: MyDevice) {
                if (device.isDisconnected) {
                    // After a disconnect, the next test-button press rescans instead of testing.
                    curDevice = null
                }
            }

            override fun onReady(device: MyDevice) {
                openNotify(device)
            }
        })
    }

    private fun openNotify(device: MyDevice) {
        ble.enableNotify(device, true, object : BleNotifyCallback<MyDevice>() {
            override fun onChanged(device: MyDevice, characteristic: BluetoothGattCharacteristic) {
                BleParse.parseData(characteristic.value)
            }

            override fun onNotifySuccess(device: MyDevice?) {
                super.onNotifySuccess(device)
                runOnUiThread { toast("已连接设备") }
                // curDevice is assigned only here, so a test can start only after notifications
                // are on.
                curDevice = device
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        ble.disconnectAll()
    }

}
