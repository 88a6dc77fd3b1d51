/*
 * Drives the recorder screens under Robolectric against a simulated recorder and the test server.
 * Before each test, RecorderJobs resets the server, the simulated recorder and the shared fields
 * of BleDataService. It then grants location and storage permissions, turns Bluetooth on and signs
 * in a user whose profile has gender, hospital and birthday. Screens go through open and openHome
 * so that teardown can close them and the service. Tests then poll the main looper with runUntil
 * while recorder frames and server replies arrive on other threads. Results are checked through
 * the frames the recorder received, picked by their second byte, and through its state fields, the
 * toasts and the server's records.
 */
package com.daltario.ecg

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.heartcheck.HeartCheckActivity
import com.daltario.ecg.ui.home.MyDevicesActivity
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.ui.wifi.WifiSettingV2Activity
import com.daltario.ecg.utils.SharedPreferenceUtils
import com.lxj.androidktx.widget.SuperLayout
import net.torberex.library.base.widgets.HeaderBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.recorder.SimulatedRecorder
import standin.server.Account
import java.time.Duration
import java.util.Calendar

/** The recorder's setting for every recorder job: a user with a full profile and a hospital, Bluetooth on, BLE set up. */
open class RecorderJobs {
    /**
     * The server's device key; the recorder below is looked up by the same six bytes written with
     * colons.
     */
    val MAC = "D7BD0404D475"
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use looks the device up afresh, including after the reset in setUp; a
     * missing device ends the test with a null-pointer error.
     */
    val recorder: SimulatedRecorder get() = SimulatedRecorder.find("D7:BD:04:04:D4:75")!!
    lateinit var account: Account
    /**
     * Every controller built through open, kept so teardown can take each one down the lifecycle.
     */
    private val activities = mutableListOf<ActivityController<*>>()
    /**
     * Set only by openHome, so it stays null in tests that never open home, hence the safe call in
     * teardown.
     */
    private var service: ServiceController<BleDataService>? = null

    @Before
    fun setUpRecorder() {
        // Reset first: the version, account and profile written below go into the fresh state.
        server.reset()
        server.content.obj("version").addProperty("versionNumOut", "1.2.6") // no update offered over the recorder's screens
        SimulatedRecorder.reset()
        // These fields live on BleDataService itself, not on an instance, so without clearing them
        // a new screen would still see an earlier test's device, job and flags.
        BleDataService.curDevice.value = null
        BleDataService.isStartCk.value = null
        BleDataService.isWifiWorking.value = null
        BleDataService.staticEcgJob = null
        // Granted before any screen is built, so the shadow application reports these permissions
        // as held when the app checks them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        SharedPreferenceUtils.setAgreePrivacyAgreement(true)
        EcgApp.initBle(app)
        // The profile is edited on the server's record before signIn, so the user info fetched at
        // login already carries gender, hospital and birthday.
        account = server.register("13800000007", "123456", "张三")
        account.info.apply {
            gender = "1"
            hospital_id = "H1001"
            f["birthday"] = "1980-05-01"
        }
        signIn("13800000007")
    }

    @After
    fun tearDownRecorder() {
        // Pause, stop and destroy in lifecycle order, for each screen the test opened.
        activities.forEach { it.pause().stop().destroy() }
        service?.destroy()
        SimulatedRecorder.reset()
        // Puts back the out-of-app version that setUp lowered.
        server.content.obj("version").addProperty("versionNumOut", "1.3.0")
    }

    /**
     * setup takes the screen through create, start and resume; the controller is recorded for
     * teardown.
     */
    fun <T : Activity> open(controller: ActivityController<T>): T = controller.setup().get().also { activities += controller }

    /** The main screen on its home tab, with the recorder service MainActivity starts. */
    fun openHome(): MainActivity {
        val main = open(Robolectric.buildActivity(MainActivity::class.java))
        // Robolectric records a started service without running it, so the service is built here
        // from the intent MainActivity started, created, and given one start command with flags 0
        // and start id 1.
        val intent = shadowOf(app).nextStartedService
        service = Robolectric.buildService(BleDataService::class.java, intent).create().startCommand(0, 1)
        // Returns only after the server has logged the findDevUser call, so home's device query
        // has gone out.
        runUntil { server.state.calls.contains("/YLAPI/Api/app/devuser/findDevUser") }
        return main
    }

    /** Home with the recorder bound to the user on the server: it is found and connected by itself (no auth). */
    fun openHomeConnected(): MainActivity {
        // The device is bound to this account on the server before home opens, so home finds it
        // already bound.
        server.state.devices[MAC]!!.customer_id = account.customer_id
        val main = openHome()
        // Connected means the service has a current device and the recorder has received a frame
        // whose second byte is 0xD4.
        runUntil { BleDataService.curDevice.value != null && recorder.received.any { it[1] == 0xD4.toByte() } }
        // Another 300 ms of the looper, so work queued after the connection runs before the test
        // acts.
        runFor(300)
        return main
    }

    fun <T : Activity> openNext(type: Class<T>): T {
        // nextStartedActivity removes the intent it returns; a null intent gives a null class name
        // and fails the assert with the expected name.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return open(Robolectric.buildActivity(type, intent))
    }

    /**
     * cmd.toByte() keeps the low 8 bits, so 0xD4 (212) compares as -44, as the byte stored in the
     * frame does.
     */
    fun sent(cmd: Int) = recorder.received.filter { it[1] == cmd.toByte() }

    /** Runs the main looper about as fast as real time until [done] holds (BLE timeouts and scans run on its clock). */
    fun runUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        // The timeout is in wall time. Each pass advances the paused looper clock 20 ms and sleeps
        // 10 ms, so the looper can run up to twice as fast as the wall clock; 15 000 ms allows at
        // most about 1 500 passes. done is checked before the first idle, so a condition that
        // already holds returns without running the looper.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // The latest toast and the server's calls go in the message, to show where a stuck
            // wait stopped.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; toast $toast; server calls: ${server.state.calls}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** View [id] in the topmost shown dialog (popups of the XPopup stand-in are dialogs). */
    fun popupWith(id: Int): View? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView?.findViewById(id)

    fun runFor(ms: Long) {
        // ms must stay below runUntil's 15 000 ms default, or the wait ends with its timeout
        // error.
        val end = System.currentTimeMillis() + ms
        runUntil { System.currentTimeMillis() > end }
    }

    /** The latest toast's text (ToastUtils' toasts carry it in their own view). */
    val toast: String? get() = ShadowToast.getTextOfLatestToast()?.toString()
        ?: ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}

/** Find, connect and bind the recorder; its info; unbind. */
@RunWith(EcgTestRunner::class)
class RecorderBindTest : RecorderJobs() {

    /** Home → 绑定设备 → scan → the pop names the recorder → 绑定: bound on the server, connected, authenticated. */
    private fun bindFromHome(): MainActivity {
        val main = openHome()
        val start = main.findViewById<TextView>(R.id.mStartBtn)
        // Before binding, the start button offers binding.
        assertEquals("绑定设备", start.text)
        start.performClick()
        runUntil { popupWith(R.id.mBindRoot)?.isShown == true }
        // The name shown ends with the last four hex digits of MAC.
        assertEquals("心电记录仪D475", (popupWith(R.id.mDeviceName) as TextView).text)
        popupWith(R.id.mBindBtn)!!.performClick()
        // Bound means a current device and at least one frame with second byte 0xF3 sent; 500 ms
        // more follow.
        runUntil { BleDataService.curDevice.value != null && sent(0xF3).isNotEmpty() }
        runFor(500)
        return main
    }

    @Test
    fun recorderIsFoundAuthenticatedAndBound() {
        val main = bindFromHome()
        assertEquals(account.customer_id, server.state.devices[MAC]!!.customer_id)
        assertTrue(recorder.authenticated)
        assertTrue(sent(0xD4).isNotEmpty())
        assertEquals("开始监测", main.findViewById<TextView>(R.id.mStartBtn).text)
        assertEquals("心电记录仪D475", main.findViewById<TextView>(R.id.mBindTv).text)
    }

    @Test
    fun failedAuthIsReported() {
        // The recorder refuses authentication, so a 0xD4 frame must never be sent and the failure
        // toast is expected.
        recorder.authFails = true
        bindFromHome()
        assertEquals("设备连接失败,请重试", toast)
        assertTrue(!recorder.authenticated && sent(0xD4).isEmpty())
    }

    @Test
    fun bluetoothOnStartsTheScanOffStopsIt_noRecorderFound() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF)
        val main = openHome()
        main.findViewById<View>(R.id.mStartBtn).performClick()
        // With Bluetooth off, the start tap asks the system to enable it, started for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).nextStartedActivityForResult.intent.action)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        // With no devices, the scan that follows finds nothing.
        SimulatedRecorder.devices.clear()
        // Setting the shadow state does not by itself reach the app's receiver, so the
        // state-change broadcast is sent by hand.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        runUntil { popupWith(R.id.mScanRoot)?.isShown == true }
        runUntil { toast == "没有找到设备" }
        // After the no-device toast the scan pop is gone.
        assertEquals(null, popupWith(R.id.mScanRoot))
        main.findViewById<View>(R.id.mStartBtn).performClick()
        runUntil { popupWith(R.id.mScanRoot)?.isShown == true }
        // Bluetooth going off during a scan closes the pop with the Bluetooth-off toast.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        runUntil { toast == "手机蓝牙未打开" }
        assertEquals(null, popupWith(R.id.mScanRoot))
    }

    @Test
    fun boundRecorderReconnectsAndShowsBatteryTfCardAndClock() {
        val main = openHomeConnected()
        // Reconnecting a bound recorder is expected to send no frame with second byte 0xF1.
        assertTrue(sent(0xF1).isEmpty())
        assertEquals("开始监测", main.findViewById<TextView>(R.id.mStartBtn).text)
        main.findViewById<View>(R.id.ecgBtn).performClick()
        val check = openNext(HeartCheckActivity::class.java)
        // The header's right text opens the device info pop read below.
        check.findViewById<HeaderBar>(R.id.mHeaderBar).rightTv.performClick()
        fun row(id: Int) = (popupWith(id) as SuperLayout).rightTextView().text.toString()
        // The time row first reads "正在查询"; the wait ends once the recorder's answer replaces it.
        runUntil { row(R.id.mTimeTv) != "正在查询" && row(R.id.mTimeTv).isNotEmpty() }
        assertEquals("心电记录仪D475", row(R.id.mNameTv))
        assertEquals("81%", row(R.id.mPowerTv))
        assertEquals("8.00GB", row(R.id.mMemoryTv))
        val c = recorder.clock
        // Calendar months start at 0, hence the +1, and only the minute is padded: month index 2,
        // day 5, hour 9, minute 7 give "-3-5 9:07" after the year.
        assertEquals("${c[Calendar.YEAR]}-${c[Calendar.MONTH] + 1}-${c[Calendar.DAY_OF_MONTH]} ${c[Calendar.HOUR_OF_DAY]}:" +
            String.format("%02d", c[Calendar.MINUTE]), row(R.id.mTimeTv))
        popupWith(R.id.mDisconnectBtn)!!.performClick()
        // button1 is the dialog's positive button, confirming the disconnect.
        popupWith(android.R.id.button1)!!.performClick()
        runUntil { BleDataService.curDevice.value == null }
        assertTrue(!recorder.linked && check.isFinishing)
        assertEquals(main.getString(R.string.tv_bluetooth_state_disconnect), main.findViewById<TextView>(R.id.mBindTv).text)
    }

    @Test
    fun myDevicesListsTheRecorderAndUnbindsIt() {
        // A second recorder is bound too, so the list shows two rows.
        server.state.devices["D7BD0404D476"]!!.customer_id = account.customer_id
        val main = openHomeConnected()
        main.findViewById<View>(R.id.mMyDeviceBtn).performClick()
        val devices = openNext(MyDevicesActivity::class.java)
        val list = devices.findViewById<RecyclerView>(R.id.mListView)
        runUntil { list.childCount == 2 }
        // The connected recorder is listed first.
        assertEquals("已连接 心电记录仪D475", list.getChildAt(0).findViewById<TextView>(R.id.mStateTv).text)
        fun unbind(row: Int) {
            list.getChildAt(row).findViewById<View>(R.id.mUnBindBtn).performClick()
            runUntil { popupWith(android.R.id.button1) != null }
            popupWith(android.R.id.button1)!!.performClick()
        }
        //the recorder not connected is the one unbound
        unbind(1)
        // The list drops to one row; the assert checks that only D476 lost its binding.
        runUntil { list.childCount == 1 }
        assertEquals(listOf(null, account.customer_id), listOf(server.state.devices["D7BD0404D476"]!!.customer_id, server.state.devices[MAC]!!.customer_id))
        runFor(1000) // the list takes one tap a second
        // Row 0 is now the connected recorder; unbinding it also drops the link.
        unbind(0)
        runUntil { list.childCount == 0 }
        assertEquals("已解绑", toast)
        assertEquals(null, server.state.devices[MAC]!!.customer_id)
        assertTrue(!recorder.linked)
    }
}

/** The recorder's Wi-Fi set from WifiSettingV2Activity. */
@RunWith(EcgTestRunner::class)
class RecorderWifiTest : RecorderJobs() {

    private fun setWifi(ssid: String, password: String): WifiSettingV2Activity {
        openHomeConnected()
        val wifi = open(Robolectric.buildActivity(WifiSettingV2Activity::class.java))
        wifi.findViewById<EditText>(R.id.mSsidET).setText(ssid)
        wifi.findViewById<EditText>(R.id.mPswEt).setText(password)
        // Cleared so that only the frames this tap causes are checked below.
        recorder.received.clear()
        wifi.findViewById<View>(R.id.mSetWifiBtn).performClick()
        return wifi
    }

    @Test
    fun ssidAndPasswordSentAndConnectReported() {
        val wifi = setWifi("ECG-WIFI", "12345678")
        runUntil { wifi.isFinishing }
        assertEquals("WIFI连接成功", toast)
        assertEquals(Activity.RESULT_OK, shadowOf(wifi).resultCode)
        assertTrue(recorder.wifiPower && recorder.wifiConnected)
        assertEquals("ECG-WIFI" to "12345678", recorder.wifiSsid to recorder.wifiPassword)
        // "and 0xFF" turns each signed byte back to 0..255 (byte -74 becomes 182, that is 0xB6),
        // so the order can be compared with the hex list.
        assertEquals(listOf(0xB6, 0xA1, 0xA5, 0xB9, 0xBC, 0xBB), recorder.received.map { it[1].toInt() and 0xFF })
    }

    @Test
    fun emptySsidRefused_poweredModuleRestarted_wrongPasswordReported() {
        val wifi = setWifi("", "12345678")
        runFor(300)
        assertEquals("wifi账号不能为空", toast)
        // The empty SSID is refused before any frame is sent.
        assertTrue(recorder.received.isEmpty())

        // The module starts powered on for this second attempt; received is not cleared, but the
        // first tap sent nothing.
        recorder.wifiPower = true
        wifi.findViewById<EditText>(R.id.mSsidET).setText("ECG-WIFI")
        wifi.findViewById<EditText>(R.id.mPswEt).setText("wrong")
        wifi.findViewById<View>(R.id.mSetWifiBtn).performClick()
        runUntil { toast == "wifi连接失败" }
        // The third bytes of the 0xA1 frames, in order: 1, then 0.
        assertEquals(listOf(1, 0), sent(0xA1).map { it[2].toInt() })
        assertTrue(!recorder.wifiConnected && !wifi.isFinishing)
    }
}

/** The device test screen. */
@RunWith(EcgTestRunner::class)
class TestScreenTest : RecorderJobs() {

    private fun connectedTestScreen(): TestActivity {
        // Opened without home, so no BleDataService controller is built by this test.
        val test = open(Robolectric.buildActivity(TestActivity::class.java))
        // The first tap connects; the second, below, runs one test round.
        test.findViewById<View>(R.id.mTest100Btn).performClick()
        runUntil { toast == "已连接设备" }
        return test
    }

    @Test
    fun recorderAnswersStatusAndStartsStoring() {
        val test = connectedTestScreen()
        test.findViewById<View>(R.id.mTest100Btn).performClick()
        val result = test.findViewById<TextView>(R.id.mResult)
        runUntil { result.text.contains("第1次测试==存卡开始") }
        assertTrue(result.text.contains("第1次测试==wifi电源0,存卡状态0,电量81,空间8388608\n第1次测试==存卡开始0"))
        assertTrue(recorder.recording)
        // File name, patient name, sex and age as the recorder stored them on starting.
        assertEquals(listOf("00000001", "1", 0, 1), listOf(recorder.fileName, recorder.patientName, recorder.sex, recorder.age))
        runUntil { recorder.framesSent > 0 }
    }

    @Test
    fun storingRefusedWhileRecording() {
        // The recorder is already recording when the screen connects, so storing is refused with
        // code 1.
        recorder.recording = true
        val test = connectedTestScreen()
        test.findViewById<View>(R.id.mTest100Btn).performClick()
        runUntil { test.findViewById<TextView>(R.id.mFailResult).text.isNotEmpty() }
        assertEquals("第1次存卡失败==1\n", test.findViewById<TextView>(R.id.mFailResult).text.toString())
        assertTrue(test.findViewById<TextView>(R.id.mResult).text.contains("存卡状态1"))
    }

    @Test
    fun countdownStopRefusedTooEarly() {
        val test = open(Robolectric.buildActivity(TestActivity::class.java))
        test.findViewById<View>(R.id.mCoroutineBtn).performClick()
        // The job exists right after the click, which the !! requires.
        val job = BleDataService.staticEcgJob!!
        runUntil { job.time == 20 }
        test.findViewById<View>(R.id.mStopBtn).performClick()
        runFor(100)
        assertEquals("时间不够", toast)
        // The refused stop leaves the job running.
        assertTrue(job.job.isActive)
        // With time lowered to 10 the same stop is taken, the job cancelled and the static field
        // cleared.
        job.time = 10
        test.findViewById<View>(R.id.mStopBtn).performClick()
        runUntil { BleDataService.staticEcgJob == null }
        assertTrue(job.job.isCancelled)
    }
}
