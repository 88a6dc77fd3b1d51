/*
 * Scans for Bluetooth LE devices whose advertised name contains "LR_YL_HECG", lists them, and lets
 * the user connect or disconnect a device, rename it on the server, or open the ECG and data
 * screens. initView builds the BLE options and creates the shared companion `ble`, registers a
 * Bluetooth state receiver and EventBus, then starts the first scan by clicking the floating
 * button. Scan hits are de-duplicated through scanDevice and appended to deviceList, which the
 * adapter displays; when the scan stops, display names are fetched for every listed MAC.
 * Disconnects reset the shared BleDataService LiveData, and BleCmdWriteEvent commands are written
 * to the device held in BleDataService.curDevice.
 */
package com.daltario.ecg.ui.checking

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import cn.com.heaton.blelibrary.ble.Ble
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback
import cn.com.heaton.blelibrary.ble.queue.RequestTask
import com.blankj.utilcode.util.AppUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.XPopup
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.bean.MyDevice
import com.daltario.ecg.event.BleCmdWriteEvent
import com.daltario.ecg.event.BleStateEvent
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.heartcheck.DataMgrActivity
import com.daltario.ecg.ui.heartcheck.HeartCheckActivityForChecking
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import com.zhouyou.http.EasyHttp
import kotlinx.android.synthetic.main.activity_checking.*
import kotlinx.coroutines.launch
import net.torberex.library.base.ext.dialog
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.widgets.HeaderBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import java.util.UUID

/**
 * ECG detection device connection interface
 */
class CheckingMainActivity : BaseActivity() {
    companion object {
        /**
         * Shared through the companion and assigned only in initView, so any access before
         * initView runs throws UninitializedPropertyAccessException.
         */
        lateinit var ble: Ble<MyDevice>
    }

    internal val adapter by lazy(CheckingMainActivityDeviceAdapterClosure)
    /**
     * The same list instance is handed to the adapter, so changing it plus a notify call updates
     * the view.
     */
    internal val deviceList = mutableListOf<MyDevice>()
    /**
     * Used only to detect whether a scanned device is new; what counts as a duplicate depends on
     * how MyDevice defines equality.
     */
    private val scanDevice = hashSetOf<MyDevice>()
    override fun initView(savedInstanceState: Bundle?) {
        // Needed so onWriteCmdEvent receives commands; matched by the unregister in onDestroy.
        EventBus.getDefault().register(this)
        // 构建BLE参数
        val options = Ble.options().apply {
            logBleEnable = AppUtils.isAppDebug()//设置是否输出debug日志
            throwBleException = true //设置是否抛出蓝牙异常
            autoConnect = false//设置是否自动连接
            connectTimeout = 5 * 1000L //设置连接超时时长
            // 5 * 500 gives a 2500 ms scan, after which the scan callback's onStop runs.
            scanPeriod = 5 * 500L//设置扫描时长
            // With repeats allowed the same device can be reported many times, which is why
            // onLeScan de-duplicates locally.
            isIgnoreRepeat = false//设置是否过滤扫描到的设备(已扫描到的不会再次扫描)
            // These three UUIDs set the service, the write characteristic used by writeCmd, and
            // the notify characteristic.
            setUuidService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"))
            setUuidWriteCha(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))
            setUuidNotifyCha(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"))
            setFactory(CheckingMainActivityDeviceFactory())
        }
        // 创建BLE实例
        ble = options.create(this@CheckingMainActivity, CheckingMainActivityBleInitCallback())

        //注册广播监听器
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Lets a scan start on its own once the user turns Bluetooth on; unregistered in
        // onDestroy.
        registerReceiver(bleListenerReceiver, intentFilter)

        mListView.vertical()
            .divider(0,dip(10f))
            .setAdapter(adapter)

        adapter.setNewData(deviceList)

        adapter.setOnItemChildClickListener { _, view, position ->
            //正在搜索时不响应点击
            if (ble.isScanning) {
                return@setOnItemChildClickListener
            }
            val device = adapter.getItem(position)!!

            when (view.id) {
                R.id.mConnectBtn -> {
                    if (device.isConnected) {
                        ble.disconnect(device)
                    } else {
                        // Dropping every other link first keeps at most one device connected from
                        // this screen.
                        ble.disconnectAll()
                        adapter.notifyDataSetChanged()
                        connect(position)
                    }
                }
                R.id.mNameBtn -> {
                    showSetName(device)
                }
                R.id.mEcgBtn->{
                    startActivity<HeartCheckActivityForChecking>()
                }
                R.id.mDataBtn -> {
                    startActivity<DataMgrActivity>()
                }

                else -> {}
            }
        }

        floatingActionButton.click {
            scanDevice.clear()
            deviceList.clear()
            adapter.notifyDataSetChanged()
            checkBle()
        }
        // Triggers the initial clear-and-scan as soon as the screen opens.
        floatingActionButton.performClick()

        mHeaderBar.rightTv.click {
            dialog("退出", "是否退出当前账号?", CheckingMainActivityLogOutClosure)
        }
    }

    private fun checkBle() {
        if (!ble.isBleEnable) {
            // No scan starts here; it starts from bleListenerReceiver when STATE_ON arrives.
            ble.turnOnBlueTooth(this@CheckingMainActivity)
        } else {
            scanDiveces()
        }
    }

    private fun showSetName(device: MyDevice) {
        if (!ble.isScanning){
            XPopup.Builder(this)
                .asInputConfirm(
                    "修改名称",
                    "MAC: ${device.bleAddress}",
                    sp().getString("lastInputName", ""),
                    "输入要显示的设备名称"
                ) {
                    // A cancelled or empty input sends nothing and leaves the remembered name
                    // unchanged.
                    if (it.isNullOrEmpty()) return@asInputConfirm
                    // Colons are stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", but case
                    // is kept as scanned, unlike getDevicesName.
                    val mac = device.bleAddress.replace(":", "")
                    setNameInServer(mac, it)
                    // The remembered default is capped at ten characters: a 12-character name is
                    // stored as its first 10, and a 9-character name is stored whole.
                    if (it.length > 9) {
                        sp().putString("lastInputName", it.take(10))
                    } else {
                        sp().putString("lastInputName", it)
                    }

                }.show()
        }
    }

    private fun setNameInServer(mac: String, name: String) {
        // Each timeout is 5000 ms, and the response is handled by the subscriber built with this
        // activity.
        EasyHttp.post("/YLAPI/Api/app/devname/addDevName")
            .readTimeOut(5000L)
            .writeTimeOut(5000L)
            .connectTimeout(5000L)
            .params("MAC", mac)
            .params("name", name)
            .execute(String::class.java).subscribe(CheckingMainActivitySetNameInServerClosure(this))

    }

    /**
     * start scanning now
     */
    fun scanDiveces() {
        // Any connected device is dropped before a new scan starts.
        ble.disconnectAll() // 断开所有设备
        // 开始扫描
        ble.startScan(object : BleScanCallback<MyDevice>() {
            override fun onStart() {
                super.onStart()
                // 扫描开始
                setViewStatus(true)
            }

            override fun onLeScan(device: MyDevice, rssi: Int, scanRecord: ByteArray?) {
                // 扫描到设备
                if (device.bleName.isNullOrEmpty())
                    return
                val name = device.bleName
                if (name.contains("LR_YL_HECG")) {
                    // A size that doesn't grow means add found an equal device already in the set,
                    // so nothing is inserted.
                    val last = scanDevice.size
                    scanDevice.add(device)
                    if (scanDevice.size != last) {
                        deviceList.add(device)//本地去重
                        adapter.notifyItemInserted(deviceList.size - 1)
                    }
                }

            }

            override fun onStop() {
                super.onStop()
                // 停止扫描
                setViewStatus(false)
                // Runs after every scan, including one that found nothing.
                getDevicesName()
            }
        })
    }

    internal fun getDevicesName() {
        // Builds uppercased MACs joined with a trailing comma, e.g. two devices give
        // "AABBCCDDEEFF,112233445566,", and an empty list gives "".
        val sb = StringBuffer()
        deviceList.forEach {
            val mac = it.bleAddress.replace(":", "").toUpperCase()
            sb.append(mac)
            sb.append(",")
        }
        Apis.getDeviceNamesNew(sb.toString())
            .bindToLifecycle(this)
            .subscribe(CheckingMainActivityDevicesNameSubscriber(this,getLoading(),CheckingMainActivityDevicesNameType().type))
    }

    private fun connect(index: Int) {
        val item = adapter.getItem(index)!!
        ble.connect(item, object : BleConnectCallback<MyDevice>() {

            override fun onConnectionChanged(device: MyDevice) {
                // index is the position captured when connect was called.
                adapter.notifyItemChanged(index)
                if (device.isDisconnected) {
                    // postValue can be called from any thread; on disconnect these clear the
                    // shared state that other screens observe.
                    BleDataService.isWifiWorking.postValue(false)
                    BleDataService.isStartCk.postValue(false)
                    BleDataService.curDevice.postValue(null)
                    ble.enableNotify(device, false, null)
                }
            }

            override fun onReady(device: MyDevice) {
                super.onReady(device)
                // The closure runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed first.
                lifecycleScope.launch(block = CheckingMainActivityEnableNotifyClosure(device))

            }

        })
    }

    private fun setViewStatus(isSearch: Boolean) {
        if (isSearch) {
            floatingActionButton.hide()
            searchHint.visible()
            progressBar3.visible()
            // While a scan runs, the spinner also takes clicks, handled by the closure.
            progressBar3.click(CheckingMainActivitySetViewStatusClosure)
        } else {
            floatingActionButton.show()
            progressBar3.gone()
            searchHint.gone()
        }
    }

    override fun getLayoutId() = R.layout.activity_checking

    override fun onDestroy() {
        unregisterReceiver(bleListenerReceiver)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private val bleListenerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, data: Intent) {
            if (data.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // The default 0 matches neither STATE_ON nor STATE_OFF, so a missing extra does
                // nothing.
                when (data.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    0
                )) {
                    BluetoothAdapter.STATE_ON -> {
                        this@CheckingMainActivity.toast("蓝牙已打开")
                        scanDiveces()
                    }
                    BluetoothAdapter.STATE_OFF -> {
                        this@CheckingMainActivity.toast("蓝牙已关闭")
                        // Lets other EventBus subscribers react to Bluetooth being switched off.
                        EventBus.getDefault().post(BleStateEvent(0))
                    }
                }
            }
        }
    }

    @Subscribe
    fun onWriteCmdEvent(cmdEvent: BleCmdWriteEvent) {
        // Any component can send bytes to the connected device by posting a BleCmdWriteEvent while
        // this activity is registered.
        writeCmd(cmdEvent.cmd)
    }

    private fun writeCmd(cmd:ByteArray){
        // When no device is current, the command is silently dropped.
        BleDataService.curDevice.value?.let {
            val writeTask = RequestTask.newWriteTask(it.bleAddress, cmd)
            // Goes through the library's request queue instead of writing directly.
            ble.writeQueue(writeTask)
        }
    }
}
