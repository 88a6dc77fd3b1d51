/*
 * Sends Wi-Fi credentials to the connected BLE device and walks its Wi-Fi module into
 * network-configuration mode. The set button checks that a device is connected and saves the SSID
 * and password to shared preferences. It then asks Apis.getWifiState whether the module is busy,
 * and only the second callback starts connectToWifi. That coroutine runs in order: restart or
 * power on the module, enter configuration mode, then send the credentials. A scan-results
 * receiver fills the SSID field; it is registered in initView and unregistered in onDestroy, and
 * the screen closes as soon as curDevice becomes null.
 */
package com.daltario.ecg.ui.wifi

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.LogUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.putBoolean
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.util.NetworkUtils
import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.cmd.BleApis
import com.daltario.ecg.service.BleDataService
import kotlinx.coroutines.launch
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.newLoading

/**
 * @ClassName  WifiSettingV2Activity
 * @Description  新的配网流程
 */
class WifiSettingV2Activity : BaseActivity() {
    private lateinit var loading: Dialog
    private lateinit var scaning: Dialog
    /**
     * Computed once, on first access, from the first connected device, with colons removed
     * (AA:BB:CC becomes AABBCC), and then cached, so a later reconnect to another device is not
     * picked up.
     */
    private val mac: String by lazy {
        if (EcgApp.ble.connectedDevices.isNotEmpty())
            EcgApp.ble.connectedDevices[0].bleAddress.replace(":", "")
        else ""
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_wifi_setting2;
    }

    override fun initView(savedInstanceState: Bundle?) {
        // LiveData also delivers the current value once the activity starts, so opening this
        // screen with no device closes it at once.
        BleDataService.curDevice.observe(this) {
            if (it == null) {
                finish()
            }
        }
        // Cannot be cancelled by the user because every exit path of connectToWifi dismisses it
        // itself; the scan dialog stays cancellable.
        loading = newLoading("正在设置wifi")
        loading.setCanceledOnTouchOutside(false)
        loading.setCancelable(false)
        scaning = newLoading("正在扫描wifi")
        findViewById<QMUIRoundButton>(R.id.mSetWifiBtn).click {
            if (BleDataService.curDevice.value == null) {
                toast("设备已断开连接，请打开设备")
                return@click
            }
            val ssid = findViewById<EditText>(R.id.mSsidET).text.toString()
            val psw = findViewById<EditText>(R.id.mPswEt).text.toString()
            if (ssid.isEmpty()) {
                toast("wifi账号不能为空")
                return@click
            }
            // Saved before the busy check so the fields are refilled on the next open even if
            // configuration never starts.
            sp().putString("wifi_name", ssid)
            sp().putString("wifi_psw", psw)
            // The first callback only warns and flags isWifiWorking as true; only the second
            // callback continues to connectToWifi.
            Apis.getWifiState(mac, this, this, {
                LogUtils.d("wifi正在传输")
                toast("wifi模块正在上传数据!请稍后配网")
                BleDataService.isWifiWorking.postValue(true)
            }, {
                connectToWifi()
            })
        }

        findViewById<EditText>(R.id.mSsidET).setText(sp().getString("wifi_name", ""))
        findViewById<EditText>(R.id.mPswEt).setText(sp().getString("wifi_psw", ""))

        findViewById<Button>(R.id.mScanBtn).click {
            scanWifi()
        }
        val intentFilter = IntentFilter()
        // 添加扫描结果广播
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // 注册监听wifi列表变化的广播
        registerReceiver(mReceiver, intentFilter)
    }

    /**
     * @Description  扫描wifi
     */
    private fun scanWifi() {
        // When phone Wi-Fi is off this asks to enable it and returns without scanning, so the user
        // has to tap scan again.
        if (!NetworkUtils.getWifiEnabled()) {
            if (!NetworkUtils.getWifiEnabled()) {
                toast("请先打开手机WIFI")
                NetworkUtils.setWifiEnabled(true)
            }
            return
        }
        scaning.show()
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager.startScan()
    }

    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            when (action) {
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    val wifiManager: WifiManager =
                        applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val scanResults = wifiManager.scanResults
                    // 只保留非5G频段的wifi
                    val list = scanResults.filter { !(it.frequency in 4901..5899) }
                        .map { it.SSID }
                        .toHashSet()
                    // The picker opens only while the scan dialog is showing, so scan broadcasts
                    // that this screen did not request, or that arrive after the dialog was
                    // cancelled, change nothing.
                    if (scaning.isShowing)
                        XPopup.Builder(this@WifiSettingV2Activity).asCenterList(
                            "选择wifi",
                            list.toTypedArray()
                        ) { position, text ->
                            findViewById<EditText>(R.id.mSsidET).setText(text)
                        }.show()
                }
                else -> {
                }
            }
            scaning.dismiss()
        }
    }

    fun connectToWifi() {
        lifecycleScope.launch {
            //检测wifi模块情况
            loading.show()
            val powerOn = BleApis.getWifiPowerState()
            // A non-zero power state triggers a restart: if closing fails, reset is false and open
            // is never attempted; otherwise reset is the result of openWifi.
            val reset = if (powerOn != 0) {
                LogUtils.d("wifi 模块上电, 做重启操作")
                if (!BleApis.closeWifi()) {//关闭
                    false
                } else {//主动等待wifi模块打开
                    BleApis.openWifi()
                }
            } else {
                LogUtils.d("wifi 模块未上电，打开wifi")
                BleApis.openWifi()
            }
            if (!reset) {//重启失败直接退出
                loading.dismiss()
                toast("wifi启动失败请重试")
                return@launch
            }
            //进入配网模式
            if (!BleApis.openWifiMode()) {
                LogUtils.d("wifi 进入配网模式=失败")
                toast("wifi开启配网模式失败，请重试")
                loading.dismiss()
                return@launch
            }
            // Reads the fields again, so edits made after tapping set are what is sent, not the
            // saved values.
            val ssid = findViewById<EditText>(R.id.mSsidET).text.toString()
            val psw = findViewById<EditText>(R.id.mPswEt).text.toString()
            val suc = BleApis.connectToWifi(ssid, psw)
            loading.dismiss()
            if (suc) {//连接成功
                toast("WIFI连接成功")
                // The success flag is keyed by the cached mac, and RESULT_OK tells the caller that
                // configuration finished.
                sp().putBoolean("device_name_" + mac, true)
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                toast("wifi连接失败")
            }
        }
    }

    override fun onDestroy() {
        unregisterReceiver(mReceiver)
        super.onDestroy()
    }
}
