/*
 * Runs as a lifecycle service that keeps a BLE ECG device connected and drives a recording session
 * from EventBus messages: start events, device connects, command writes, socket toggles and data
 * forwarding. While a check runs, a one-second timer counts elapsed seconds in diffTime and posts
 * them. For a static recording it keeps the socket open until 180 s, then cancels the static job,
 * whose completion handler stops the device and uploads. Shared state lives in the companion
 * LiveData, timer and static job, so onCreate must register with EventBus before events arrive and
 * onDestroy resets that state.
 */
package com.daltario.ecg.service

import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback
import cn.com.heaton.blelibrary.ble.queue.RequestTask
import cn.com.heaton.blelibrary.ble.utils.ByteUtils
import com.blankj.utilcode.util.LogUtils
import com.google.gson.JsonObject
import com.lxj.androidktx.core.runOnUIThread
import com.lxj.androidktx.core.toast
import com.daltario.ecg.EcgApp
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.socket.RxWSEvent
import com.daltario.ecg.api.socket.RxWSocket
import com.daltario.ecg.bean.CheckTypeDiffTime
import com.daltario.ecg.bean.MyDevice
import com.daltario.ecg.cmd.BleDataUtils
import com.daltario.ecg.cmd.BleParse
import com.daltario.ecg.event.BleCmdWriteEvent
import com.daltario.ecg.event.CKSuccD2
import com.daltario.ecg.event.DeviceConnectEvent
import com.daltario.ecg.event.OpenSocket
import com.daltario.ecg.event.SocketData
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.ui.main.NormalEcgStartEvent
import com.daltario.ecg.ui.main.StaticEcgJob
import com.daltario.ecg.ui.main.StaticEcgStartEvent
import com.daltario.ecg.ui.main.StaticEcgUtil
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.torberex.library.base.app.AppManager
import net.torberex.library.base.widgets.loading.LoadingDialog
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BleDataService : LifecycleService() {
    companion object {
        /**
         * Kept in the companion so screens can observe them without binding to the service;
         * onDestroy posts null to the first three, so observers must accept null as well as
         * true/false.
         */
        var curDevice = MutableLiveData<MyDevice?>()
        var isStartCk = MutableLiveData<Boolean>()
        var isWifiWorking = MutableLiveData<Boolean>()
        var date = MutableLiveData<String>()

        /**
         * Disposes and clears the shared ticker; with no timer it does nothing, which lets
         * startTimer call it first so two tickers never increment diffTime together.
         */
        fun stopTimer() {
            if (timeDisposable != null) {
                timeDisposable?.dispose()
                timeDisposable = null
            }
        }

        private var timeDisposable: Disposable? = null
        /**
         * Non-null only while a static recording is set up; sendHeaderMsg and socketData check it
         * before sending anything to the socket.
         */
        var staticEcgJob: StaticEcgJob? = null
    }

    /**
     * Set from the start event; socketData forwards device data only when this is true.
     */
    private var isVip: Boolean = false
    var enableNotifyRetryCount = 0
    internal val ble by lazy { BleDataServiceBleClosure() }
    private var socketDisposable: Disposable? = null
    private val request: Request =
        Request.Builder().get().url(Apis.websocket).build()
    private var rxWSocket = RxWSocket(OkHttpClient(), request)
    var fileName: String = ""
    /**
     * Seconds elapsed in the current check; -1 means unknown, which makes each timer tick ask the
     * server instead of counting, and a disconnect sets it back to -1.
     */
    var diffTime: Long = -1

    override fun onCreate() {
        super.onCreate()
        // EventBus throws if the same subscriber registers twice, hence the guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    internal fun startTimer() {
        stopTimer()
        // Zero initial delay makes the first tick fire at once; bindToLifecycle ends the ticker
        // when the service is destroyed.
        timeDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
            .bindToLifecycle(this)
            .subscribe {
                // Example: after a start event sets diffTime to 0, the first tick posts 0 and
                // leaves 1, the next posts 1 and leaves 2, and so on.
                if (diffTime >= 0 && isStartCk.value == true) {
                    EventBus.getDefault().post(CheckTypeDiffTime(diffTime, true))
                    staticEcgJob?.run {
                        this.time = diffTime.toInt()
                        // 静态心电满180秒后结束
                        if (diffTime.toInt() >= 180) {
                            stopTimer()
                            StaticEcgUtil.isStart = false
                            staticEcgJob?.job?.cancel()
                            return@subscribe
                        } else {
                            // Posted every tick under 180 s, so openSocket either resends the
                            // header on a live socket or reconnects one that has closed.
                            EventBus.getDefault().post(OpenSocket(true))
                        }
                    }
                    diffTime += 1
                } else if (isStartCk.value == true) {
                    fetchDiffTime()
                }
            }
    }

    private fun fetchDiffTime() {
        Apis.checkType().bindToLifecycle(this).subscribe(BleDataServiceGetDiffTimeClosure(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationConfig = NotificationConfig()
        notificationConfig.hideNotification = false
        notificationConfig.hideNotificationAfterO = false
        val mainIntent = Intent()
        mainIntent.setClass(EcgApp.app, MainActivity::class.java)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Tapping the notification brings MainActivity up in a new task, clearing any activities
        // above it.
        val pendingIntent = PendingIntent.getActivity(
            this@BleDataService,
            0,
            mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        notificationConfig.pendingIntent = pendingIntent
        setNotification(this@BleDataService, notificationConfig, true)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
        curDevice.postValue(null)
        isStartCk.postValue(null)
        isWifiWorking.postValue(null)
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        // Code 1001 is the WebSocket "going away" close status.
        rxWSocket.webSocket?.close(1001, "stop ecg")
        stopForeground(true)
        LogUtils.d("socket服务被清理================================")
    }

    @Subscribe
    fun onNoramlEcgStartEvent(event: NormalEcgStartEvent) {
        // A normal recording restarts the ticker and counts from zero without creating a static
        // job, so no device data is sent to the socket.
        startTimer()
        diffTime = 0L
        isVip = event.isVip
        fileName = event.fileName
    }

    @Subscribe
    fun onStaticEcgStartEvent(event: StaticEcgStartEvent) {
        startTimer()
        diffTime = 0L
        isVip = event.isVip
        fileName = event.fileName
        staticEcgJob = StaticEcgJob()
        staticEcgJob?.run {
            // Runs when the job ends for any reason, including cancellation by the timer at 180 s.
            job.invokeOnCompletion {
                // 手机蓝牙是否开启
                if (!ble.isBleEnable) {
                    staticEcgJob = null
                    return@invokeOnCompletion
                }
                if (curDevice.value == null) {
                    staticEcgJob = null
                    return@invokeOnCompletion
                }
                // If the check is still marked running, the device is told to stop both ECG and
                // check, the socket is closed and the ticker stops.
                if (isStartCk.value == true) {
                    StaticEcgUtil.isStart = false
                    isStartCk.postValue(false)
                    writeCmd(BleDataUtils.stopXinDian())
                    writeCmd(BleDataUtils.stopCK())
                    EventBus.getDefault().post(OpenSocket(false))
                    stopTimer()
                }
                runOnUIThread(BleDataServiceStaticEcgDoneToastClosure(this@BleDataService))
                // Upload work runs in lifecycleScope, so it is cancelled if the service is
                // destroyed first.
                lifecycleScope.launch {
                    BleDataServiceStaticEcgUploadClosure(this@BleDataService).invoke(this)
                }
            }
            StaticEcgUtil.start(event.fileName, event.name, event.sex, event.age)
        }
    }

    internal fun getCachePath(): String {
        // Example: with external storage available the external cache path is returned as is;
        // otherwise the result is the internal cache path plus "/ecg".
        return this.externalCacheDir?.path ?: this@BleDataService.cacheDir.path + "/ecg"
    }

    @Subscribe
    fun openSocket(event: OpenSocket) {
        // A non-disposed subscription means the socket is considered live, so only the header is
        // sent; a false event closes the socket, and the ClosedEvent handler then disposes the
        // subscription.
        if (event.open) {
            if (socketDisposable != null && !socketDisposable!!.isDisposed) {
                sendHeaderMsg()
            } else {
                openWebSorket()
            }
        } else
            rxWSocket.webSocket?.close(1001, "stop ecg")
    }

    private fun sendHeaderMsg() {
        // The header is sent only during a static recording.
        if (staticEcgJob == null) return
        val json = JsonObject()
        json.addProperty("userType", "consumer")
        json.addProperty("userId", EcgApp.userInfo?.id)
        json.addProperty("isStatic", if (staticEcgJob == null) "0" else "1")
        json.addProperty("filename", fileName)
        json.addProperty("area_group_id",EcgApp.userInfo?.service_area_group_id)
        rxWSocket.webSocket!!.send(json.toString())
    }

    @Subscribe
    fun socketData(event: SocketData) {
        // Data is forwarded only for a VIP user with a running static check; if the socket is
        // down, this packet is not sent and a reconnect starts instead, with the header sent on
        // open.
        if (isVip && isStartCk.value == true && staticEcgJob != null) {
            if (socketDisposable != null && !socketDisposable!!.isDisposed) {
                rxWSocket.webSocket?.send(event.data)
            } else {
                openWebSorket()
            }
        }
    }

    private fun openWebSorket() {
        // Disposing on close or error lets the next openSocket or socketData call see a dead
        // subscription and reconnect.
        socketDisposable = rxWSocket.webSocketObservable().subscribe({ event ->
            when (event) {
                is RxWSEvent.OpenEvent -> {
                    sendHeaderMsg()
                }
                is RxWSEvent.MessageStringEvent -> {
                    LogUtils.i("WebSocket Receive Message String: " + event.text)
                }
                is RxWSEvent.MessageByteEvent -> {
                    LogUtils.i("WebSocket Receive Message Byte: " + event.bytes)
                }
                is RxWSEvent.ClosedEvent -> {
                    socketDisposable?.dispose()
                }
                else -> {}
            }
        }, {
            socketDisposable?.dispose()
            it.printStackTrace()
        })
    }

    @Subscribe
    fun onCKSuccD2(event: CKSuccD2) {
        // Code 0 resets BleParse.lostIndex; any other code marks the check stopped, and code 2
        // also shows a "recording failed, please retry" toast.
        if (event.code == 0) {
            BleParse.lostIndex = -1
        } else {
            if (event.code == 2) {
                runOnUIThread {
                    toast("记录失败，请重试")
                }
            }
            isStartCk.postValue(false)
        }
    }

    @Subscribe
    fun connectDivece(event: DeviceConnectEvent) {
        ble.connect(event.device, object : BleConnectCallback<MyDevice>() {
            override fun onConnectionChanged(device: MyDevice) {
                // On disconnect the shared state is cleared so observers and the ticker see no
                // device, no check and an unknown elapsed time, and buffered static ECG data is
                // dropped.
                if (device.isDisconnected) {
                    isWifiWorking.postValue(false)
                    curDevice.postValue(null)
                    ble.enableNotify(device, false, null)
                    BleParse.lostIndex = -1
                    diffTime = -1
                    isStartCk.postValue(false)
                    StaticEcgUtil.ecgData.clear()
                }
            }

            override fun onConnectException(device: MyDevice, errorCode: Int) {
                super.onConnectException(device, errorCode)
            }

            override fun onReady(bleDevice: MyDevice) {
                super.onReady(bleDevice)
                LogUtils.d("onReady${event.device}")
                // Notifications are enabled once the link is ready, and the server name and bind
                // flag are copied from the requested device onto the connected instance.
                openNotify(bleDevice)
                bleDevice.nameInServer = event.device.nameInServer
                bleDevice.isBind = event.device.isBind
                isWifiWorking.postValue(false)
                isStartCk.postValue(false)
            }

        })
    }

    @Subscribe
    fun onWriteCmdEvent(event: BleCmdWriteEvent) {
        writeCmd(event.cmd)
    }

    internal fun writeCmd(byteArray: ByteArray) {
        Log.d("writeCmd", ByteUtils.bytes2HexStr(byteArray))
        // With no current device the command is logged but silently dropped.
        curDevice.value?.let {
            ble.writeQueue(
                RequestTask.newWriteTask(
                    it.bleAddress,
                    byteArray
                )
            )
        }
    }

    internal fun initDevice() {
        runOnUIThread {
            var dialog: LoadingDialog? = null
            // The loading dialog is only built when an activity exists to host it, so the closure
            // may receive null.
            if (AppManager.getInstance().count() > 0) {
                dialog = LoadingDialog.Builder(AppManager.getInstance().currentActivity())
                    .setTipWord("正在加载").create()
                dialog.setCanceledOnTouchOutside(false)
            }
            // The dialog is built before this check, so with no device the method returns without
            // passing it on.
            if (curDevice.value == null) return@runOnUIThread
            lifecycleScope.launch {
                BleDataServiceInitDeviceClosure(java.util.concurrent.atomic.AtomicReference(dialog), this@BleDataService).invoke(this)
            }
        }
    }

    /**
     * Writes stop-check, closes the socket and clears the static job so no further data is
     * forwarded, then deletes the file on the device and sends the ECG stop 500 ms after the
     * delete command.
     */
    fun stopCheck(mac: String, fileName: String) {
        lifecycleScope.launch {
            isStartCk.postValue(false)
            writeCmd(BleDataUtils.stopCK())
            EventBus.getDefault().post(OpenSocket(false))
            runOnUIThread(BleDataServiceRemoteStopCheckClosure(mac, this@BleDataService))
            staticEcgJob = null
            writeCmd(BleDataUtils.delTF(fileName))
            runOnUIThread(BleDataServiceDelFileClosure(mac, fileName, this@BleDataService))
            delay(500)
            writeCmd(BleDataUtils.stopXinDian())
        }
    }

    internal fun openNotify(device: MyDevice) {
        // The notify setup runs in lifecycleScope, so it is cancelled together with the service.
        lifecycleScope.launch {
            BleDataServiceOpenNotifyClosure(device, this@BleDataService).invoke(this)
        }
    }
}
