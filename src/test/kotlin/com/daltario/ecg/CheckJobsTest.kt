/*
 * Exercises the recorder-driven jobs end to end under Robolectric: activities are built and
 * clicked, BleDataService is started by hand, and results are checked on the server's state and on
 * the recorders from SimulatedRecorder. setUp resets both sides, routes RxJava's computation
 * scheduler to clock, turns Bluetooth on, grants permissions, stores privacy consent, builds a
 * fresh Ble and clears the service's static fields. Two clocks matter: the main looper, moved by
 * idle and runUntil, carries the recorder's replies and frames, while only clock moves the static
 * check's timer.
 */
package com.daltario.ecg

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.daltario.ecg.api.Apis
import com.daltario.ecg.cmd.BleParse
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.checking.CheckingMainActivity
import com.daltario.ecg.ui.heartcheck.DataMgrActivity
import com.daltario.ecg.ui.heartcheck.HeartCheckActivity
import com.daltario.ecg.ui.heartcheck.HeartCheckActivityForChecking
import com.daltario.ecg.ui.heartcheck.ecg.EcgPartActivity
import com.daltario.ecg.ui.heartcheck.ecg.EcgSurfaceView
import com.daltario.ecg.ui.account.UserInfoActivity
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.ui.main.NormalEcgStartEvent
import com.daltario.ecg.ui.main.StaticEcgUtil
import com.daltario.ecg.ui.wifi.WifiSettingV2Activity
import com.daltario.ecg.utils.SharedPreferenceUtils
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.recorder.SimulatedRecorder
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The jobs the recorder drives (dynamic and static checks, checking station, data files, live ECG). */
@RunWith(EcgTestRunner::class)
class CheckJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value, so after SimulatedRecorder.reset it returns the first device
     * of the current list.
     */
    private val recorder get() = SimulatedRecorder.devices[0]
    /**
     * Teardown actions kept in registration order; tearDown runs them in reverse and wraps each in
     * runCatching, so one failure does not skip the rest.
     */
    private val closing = mutableListOf<() -> Unit>()
    /** The static check's one-second timer runs on RxJava's computation scheduler: the test drives it. */
    private val clock = TestScheduler()

    @Before
    fun setUp() {
        server.reset()
        SimulatedRecorder.reset()
        // Installed before any activity or service exists, so every later Schedulers.computation()
        // returns clock and the static timer moves only when a test advances it.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        //a start after the privacy consent: EcgApp sets up BLE
        SharedPreferenceUtils.setAgreePrivacyAgreement(true)
        // onCreate builds BLE only if consent was stored when the application was created; calling
        // initBle after storing consent gives each test its own Ble object.
        EcgApp.initBle(app)
        // These fields live outside any activity and outlast it, so values left by an earlier test
        // are cleared here.
        BleDataService.curDevice.value = null
        BleDataService.isStartCk.value = null
        BleDataService.staticEcgJob = null
    }

    @After
    fun tearDown() {
        // Runs newest first, so the service and later activities close before earlier ones; the
        // scheduler handler is reset only after that.
        closing.reversed().forEach { runCatching(it) }
        RxJavaPlugins.reset()
        SimulatedRecorder.reset()
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T {
        // setup() creates, starts and resumes the activity and makes it visible; the matching
        // pause, stop and destroy are queued for teardown.
        val c = Robolectric.buildActivity(cls, intent).setup()
        closing += { c.pause().stop().destroy() }
        return c.get()
    }

    /**
     * Advances the paused main looper by ms, running every task that falls due within that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits for [done], letting the main looper's clock run too (the recorder's answers and frames are timed). */
    private fun runUntil(done: () -> Boolean) = waitUntil(20_000) { idle(40); done() }

    private fun shown(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /** Confirms the popup saying [message]. */
    private fun confirm(message: String) {
        runUntil { shown(android.R.id.message)?.findViewById<TextView>(android.R.id.message)?.text == message }
        // button1 is the positive button of an AlertDialog-style popup.
        shown(android.R.id.message)!!.findViewById<View>(android.R.id.button1).performClick()
    }

    /** Picks the kind of check ([choice]: 24 h or 3 min button) in the start popup and confirms. */
    private fun choose(choice: Int) {
        runUntil { shown(choice) != null }
        val dialog = shown(choice)!!
        dialog.findViewById<View>(choice).performClick()
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The toast [action] leads to. */
    private fun toastAfter(action: () -> Unit): String {
        // Clearing first makes the count start at zero, so the returned text belongs to a toast
        // the action caused.
        ShadowToast.reset()
        action()
        runUntil { ShadowToast.shownToastCount() > 0 }
        return toast()
    }

    /**
     * Collects TextView texts depth first; any other leaf view adds nothing.
     */
    private fun View.texts(): List<String> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull((this as? TextView)?.text?.toString())

    private fun showing(text: String) = ShadowDialog.getShownDialogs().any { it.isShowing && text in it.window!!.decorView.texts() }

    private fun RecyclerView.item(position: Int): View {
        // Without a real layout pass the list binds no rows. An exact 1080 x 1920 measure and
        // layout binds the visible positions, and a position outside them fails on the !!.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * peek leaves the intent queued, so runUntil can check it repeatedly; the tests clear the
     * queue afterwards.
     */
    private fun nextScreen() = shadowOf(app).peekNextStartedActivity()?.component?.className

    /** A user with full personal data and a hospital, [vip] with a paid year card, whose recorder is bound on the
     *  server; home opened, the service started as MainActivity asks, the recorder connected by home's own scan. */
    private fun home(vip: Boolean = false): MainActivity {
        // Registers the account and adds its profile fields, with hospital_id "1" so that home's
        // hospital check passes.
        server.register("13800000009").info.f += mapOf("name" to "张三", "gender" to "1", "birthday" to "1980-05-01", "hospital_id" to "1")
        signIn("13800000009")
        // A VIP user is made by creating an order and having the server mark it paid.
        if (vip) server.pay(Apis.createOrder("G2101").await()["data"].asJsonObject["orderId"].asString)
        // Binds the recorder under its address without colons, which is the form the server keys
        // devices and files by, as checkingStation's asserts show.
        Apis.addBindDevice(1, recorder.address.replace(":", "")).await()
        val main = open(MainActivity::class.java)
        // Robolectric does not run started services, so the test takes the intent MainActivity
        // queued, creates the service and gives it a start command with flags 0 and startId 1.
        val service = Robolectric.buildService(BleDataService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        closing += { service.destroy() }
        //connected; the service has set the recorder up (Wi-Fi off, clock set) and asked whether it records
        runUntil { BleDataService.curDevice.value != null && recorder.received.any { it[1] == 0xD4.toByte() } }
        idle(200)
        // Drops the activities started during setup, so later nextScreen and nextStartedActivity
        // checks see only what the test itself triggers.
        shadowOf(app).clearNextStartedActivities()
        return main
    }

    private fun startFromHome(main: MainActivity, choice: Int) {
        main.findViewById<View>(R.id.mStartBtn).performClick()
        choose(choice)
        runUntil { recorder.recording && recorder.streaming }
    }

    /** The surface the window system would give the waveform view (Robolectric has none): drawn into a bitmap. */
    private fun EcgSurfaceView.surfaceUp() {
        val surface = holder
        // Delegation keeps every other holder call on the real holder and replaces only
        // lockCanvas; maxOf(..., 1) avoids a zero-sized bitmap for a view that was never laid out.
        surfaceCreated(object : SurfaceHolder by surface {
            override fun lockCanvas() = Canvas(Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888))
        })
        closing += { surfaceDestroyed(surface) }
    }

    @Test
    fun dynamicCheck() {
        val main = home()
        startFromHome(main, R.id.mCheck24Btn)
        // The profile reaches the recorder: gender "1" arrives as sex 1, while "2" arrives as 0 in
        // the later tests.
        assertEquals(listOf("张三", 1), listOf(recorder.patientName, recorder.sex))
        val file = server.state.files.single()
        assertEquals(listOf(recorder.fileName, 0), listOf(file.devfilename, file.is_static))

        main.findViewById<View>(R.id.ecgBtn).performClick()
        val check = open(HeartCheckActivity::class.java, shadowOf(app).nextStartedActivity)
        val wave = check.findViewById<EcgSurfaceView>(R.id.mEcgView2)
        wave.surfaceUp()
        // Waits until the waveform view holds pianduanCounts - 1 entries in pianduanDatas, so
        // frames are flowing before part creation is tried.
        runUntil { wave.pianduanDatas.size >= wave.pianduanCounts - 1 }
        assertEquals("导联状态：正常", check.findViewById<TextView>(R.id.mEcgStateTv).text.toString())
        check.findViewById<View>(R.id.mCreatPartBtn).performClick()
        runUntil { nextScreen() == EcgPartActivity::class.java.name }
        // Cleared so the later nextScreen check is not stuck on this EcgPartActivity intent, which
        // peek would keep returning.
        shadowOf(app).clearNextStartedActivities()

        val stop = check.findViewById<TextView>(R.id.mCheckStartBtn)
        assertEquals("停止监测", stop.text.toString())
        stop.performClick()
        confirm("您确定要停止监测吗？")
        // Confirming the under-one-hour warning still ends the check; heartCheckScreenRules
        // presses the other button instead and the check keeps running.
        confirm("您的监测时长还不足1小时，为提升动态心电数据准确性，请继续监测。")
        // A completed stop turns off recording and streaming, gives the server file an end time
        // and opens DataMgrActivity.
        runUntil { !recorder.recording && !recorder.streaming && file.end != 0L && nextScreen() == DataMgrActivity::class.java.name }
        assertEquals("开始监测", stop.text.toString())
    }

    @Test
    fun staticEcg() {
        val main = home()
        startFromHome(main, R.id.mCheck3Btn)
        assertEquals(1, server.state.files.single().is_static)
        runUntil { BleDataService.staticEcgJob != null }
        //a second start while the timer runs: the time still goes on one second a second
        EventBus.getDefault().post(NormalEcgStartEvent(recorder.fileName, "张三", 1, 44, false))
        // Two seconds of looper time do not move the static timer; only the 30 s on clock do. That
        // is under the one-minute minimum, so stopping is refused.
        idle(2000)
        clock.advanceTimeBy(30, TimeUnit.SECONDS)
        main.findViewById<View>(R.id.mStartBtn).performClick()
        assertEquals("您的监测时长还不足1分钟，请继续监测。", toast())
        assertTrue(recorder.recording)

        // 30 + 150 = 180 s on clock: the check ends by itself, with no stop click, and the report
        // records a duration of 180.
        clock.advanceTimeBy(150, TimeUnit.SECONDS)
        runUntil { server.state.records.isNotEmpty() }
        val report = server.state.records.single()
        assertTrue(report.static)
        assertEquals(180, report.duration)
        assertFalse(recorder.recording || recorder.streaming)
        // Exactly one upload ends with the recorder's file name plus .ecg, and its size must
        // exceed 64 + 160 = 224 bytes.
        val upload = server.state.uploads.entries.single { it.key.endsWith(recorder.fileName + ".ecg") }.value
        assertTrue(upload.size > 64 + 160)
        // The report list endpoint that ReportStaticListFragment pages through returns this record
        // first on page 1.
        assertEquals(report.id, Apis.getReportStaticList(1).await()["datas"].asJsonArray[0].asJsonObject["static_record_id"].asString)
        runUntil { nextScreen() == MainActivity::class.java.name }
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("toStaticReportList", false))
        //not a member: nothing of the ECG goes to the live socket
        assertTrue(server.state.socketTexts.none { it.contains("\"msg\"") })
    }

    @Test
    fun liveEcgToServer() {
        val main = home(vip = true)
        startFromHome(main, R.id.mCheck3Btn)
        runUntil { BleDataService.staticEcgJob != null }
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        // Waits for more than five data messages; the socket list grows while streaming, so every
        // read holds server.state's lock.
        runUntil { synchronized(server.state) { server.state.socketTexts.count { it.contains("\"msg\"") } > 5 } }
        val header = synchronized(server.state) { server.state.socketTexts.first { it.contains("userType") } }
        // The header message, the one containing userType, marks the check as static and carries
        // the recorder's file name.
        assertTrue(header, header.contains("\"isStatic\":\"1\"") && header.contains("\"filename\":\"${recorder.fileName}\""))
        val frame = synchronized(server.state) { server.state.socketTexts.first { it.contains("\"msg\"") } }
        // The text after the first :" splits on commas into 81 values.
        assertEquals(81, frame.substringAfter(":\"").split(',').size)
    }

    @Test
    fun checkingStation() {
        // There is no hospital_id here: unlike the home start, the station starts a check without
        // one.
        server.register("13800000009").info.f += mapOf("name" to "李四", "gender" to "2", "birthday" to "1990-01-01")
        signIn("13800000009")
        // Adds two more recorders with the same advertised name; only the first of them is kept,
        // as second.
        val second = SimulatedRecorder.add("D7:BD:04:04:D4:76", "LR_YL_HECG")
        SimulatedRecorder.add("D7:BD:04:04:D4:99", "LR_YL_HECG")
        val station = open(CheckingMainActivity::class.java)
        val list = station.findViewById<RecyclerView>(R.id.mListView)
        idle(3000)
        //no recorder connected yet: the check screen's start button does nothing
        open(HeartCheckActivityForChecking::class.java).findViewById<View>(R.id.mCheckStartBtn).performClick()
        assertFalse(showing("确定要停止监测？"))
        // Waits for the device-name lookup call and for row 1 to show a name rather than its raw
        // address.
        runUntil { server.state.calls.contains("/YLAPI/Api/app/devname/findDevNameNew") && list.item(1).findViewById<TextView>(R.id.mDeviceName).text != second.address }
        // Rows follow the order in which the recorders were added; recorders the server has names
        // for show those names, and the unknown third shows its address.
        assertEquals(listOf("心电记录仪D475", "心电记录仪D476", "D7:BD:04:04:D4:99"),
            (0..2).map { list.item(it).findViewById<TextView>(R.id.mDeviceName).text.toString() })
        //a recorder the server does not know yet is named through the rename popup
        list.item(2).findViewById<View>(R.id.mNameBtn).performClick()
        runUntil { shown(android.R.id.edit) != null }
        shown(android.R.id.edit)!!.findViewById<TextView>(android.R.id.edit).text = "床位3号"
        // The edit popup's positive button saves the name, which changes both the row and the
        // server's device entry.
        shown(android.R.id.edit)!!.findViewById<View>(android.R.id.button1).performClick()
        runUntil { list.item(2).findViewById<TextView>(R.id.mDeviceName).text == "床位3号" }
        assertEquals("床位3号", server.state.devices["D7BD0404D499"]?.name)

        list.item(1).findViewById<View>(R.id.mConnectBtn).performClick()
        runUntil { BleDataService.curDevice.value?.bleAddress == second.address && list.item(1).findViewById<View>(R.id.mEcgBtn).isShown }
        list.item(1).findViewById<View>(R.id.mEcgBtn).performClick()
        val check = open(HeartCheckActivityForChecking::class.java, shadowOf(app).nextStartedActivity)
        val button = check.findViewById<TextView>(R.id.mCheckStartBtn)
        button.performClick()
        choose(R.id.mCheck24Btn)
        runUntil { second.recording && second.streaming }
        // Gender "2" arrives as sex 0, the 24-hour choice leaves impedance mode off, and the first
        // recorder never starts.
        assertEquals(listOf("李四", 0, false), listOf(second.patientName, second.sex, second.impedanceMode))
        assertEquals(SimulatedRecorder.devices[0].recording, false)
        val file = server.state.files.single()
        assertEquals("D7BD0404D476", file.MAC)

        button.performClick()
        // A single confirmation is enough to stop a station check.
        confirm("确定要停止监测？")
        runUntil { !second.recording && !second.streaming && file.end != 0L }
        assertEquals("开始监测", button.text.toString())
        //the other kind of check puts the recorder in its electrode (impedance) test mode first
        button.performClick()
        choose(R.id.mCheck3Btn)
        runUntil { second.recording && second.impedanceMode }
    }

    @Test
    fun dataFiles() {
        val main = home()
        //the Wi-Fi the user set for the recorder, and two recordings made on it
        app.sp().putString("wifi_name", "ECG-WIFI")
        app.sp().putString("wifi_psw", "12345678")
        // Each file is registered and then stopped on the server and put on the recorder, so every
        // file is finished and not yet uploaded.
        listOf("A1B2C3D4", "E5F6G7H8").forEach {
            Apis.addFile(recorder.address, it, false).await()
            Apis.stopCheck(recorder.address).await()
            recorder.files += it
        }
        main.findViewById<View>(R.id.mDataMgrBtn).performClick()
        val mgr = open(DataMgrActivity::class.java, shadowOf(app).nextStartedActivity)
        val list = mgr.findViewById<RecyclerView>(R.id.mListView)
        runUntil { list.adapter?.itemCount == 2 }
        val item = list.item(0)
        // Row 0 is the later file, E5F6G7H8; it is not uploaded and shows its upload button.
        assertEquals(listOf("E5F6G7H8", "未上传", "上传"), listOf(R.id.mNameTv, R.id.mFileStateTv, R.id.mUpdateBtn).map { item.findViewById<TextView>(it).text.toString() })

        item.findViewById<View>(R.id.mUpdateBtn).performClick()
        runUntil { recorder.uploadRequested }
        // Uploading first makes the recorder join the stored Wi-Fi and point at Apis.ipport.
        assertTrue(recorder.wifiConnected)
        assertEquals(Apis.ipport, recorder.server)
        runUntil { ShadowToast.showedToast("文件上传中") }
        val uploaded = server.state.files.last()
        // Each poll idles 3 s more, until the server file's fileState is 4 and row 0 reads as
        // complete.
        runUntil { idle(3000); uploaded.fileState == 4 && list.item(0).findViewById<TextView>(R.id.mFileStateTv).text == "上传完成" }
        confirm("您的数据已上传完毕，1-2分钟后请到首页【查看报告】中获取报告")

        // Row 1, the older A1B2C3D4, is deleted through the AlertDialog's positive button, both
        // from the server and from the list.
        list.item(1).findViewById<View>(R.id.mDelBtn).performClick()
        runUntil { ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog().isShowing }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { server.state.files.none { it.devfilename == "A1B2C3D4" } && list.adapter?.itemCount == 1 }
        assertEquals("删除成功", toast())
    }

    /** Home's start: the refusals before a check, and a check the recorder kept on while the phone was away. */
    @Test
    fun homeStartRules() {
        val main = home()
        val start = main.findViewById<TextView>(R.id.mStartBtn)
        // The checks read this live object, so changing its fields steers each refusal without
        // saving the user again.
        val user = EcgApp.userInfo!!
        user.hospital_id = ""
        // The refusals come in this order: hospital, profile, battery, storage, then an upload in
        // progress; each one is fixed before the next is met.
        assertEquals("请\"扫一扫\"绑定医院", toastAfter { start.performClick() })
        user.hospital_id = "1"
        user.birthday = ""
        assertEquals("请补充资料", toastAfter { start.performClick() })
        assertEquals(UserInfoActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        user.birthday = "1980-05-01"
        // Battery 300 is refused and 405 passes; a free TF space of 200 MB, given in KB, is
        // refused, and 8 GB passes.
        recorder.battery = 300
        assertEquals("设备电量过低，请充电后再开始记录", toastAfter { start.performClick() })
        recorder.battery = 405
        recorder.tfFreeKb = 200 * 1024
        assertEquals("设备存储空间不足，请先删除TF卡数据", toastAfter { start.performClick() })
        recorder.tfFreeKb = 8 * 1024 * 1024
        Apis.addFile(recorder.address, "W0000001", false).await()
        // A server file in state 1 makes the start end in a popup, with nothing recorded.
        server.state.files.single().fileState = 1
        start.performClick()
        confirm("设备正在通过WIFI上传数据，请稍后再试")
        assertFalse(recorder.recording)

        //an unfinished static check found on the recorder is ended and deleted, then a new check is offered
        server.state.files.clear()
        Apis.addFile(recorder.address, "S0000001", true).await()
        recorder.recording = true
        recorder.files += "S0000001"
        start.performClick()
        runUntil { shown(R.id.mCheck24Btn) != null }
        // Recording has stopped, and the file is gone from both the recorder and the server before
        // the kind popup appears.
        assertFalse(recorder.recording || "S0000001" in recorder.files || server.state.files.any { it.devfilename == "S0000001" })
        shown(R.id.mCheck24Btn)!!.findViewById<View>(R.id.tv_cancel).performClick()

        //an unfinished dynamic check goes on: the stream resumes
        Apis.addFile(recorder.address, "D0000001", false).await()
        recorder.recording = true
        start.performClick()
        runUntil { recorder.streaming && start.text == "停止监测" }
        // Resuming adds no server file; D0000001 is still the only one.
        assertEquals(1, server.state.files.size)
    }

    /** The check screen: no start without a full profile; started there; a stop under one hour may be taken back. */
    @Test
    fun heartCheckScreenRules() {
        val main = home()
        main.findViewById<View>(R.id.ecgBtn).performClick()
        val check = open(HeartCheckActivity::class.java, shadowOf(app).nextStartedActivity)
        val button = check.findViewById<TextView>(R.id.mCheckStartBtn)
        // An empty gender blocks the start with a popup; setting it to "2" lets the next click
        // through.
        EcgApp.userInfo!!.gender = ""
        button.performClick()
        assertTrue(showing("您还未补全个人资料，无法开始监测"))
        EcgApp.userInfo!!.gender = "2"
        button.performClick()
        choose(R.id.mCheck24Btn)
        runUntil { recorder.recording && recorder.streaming && button.text == "停止监测" }
        // The file name sent to the recorder and registered on the server is
        // HeartCheckActivity.fileName.
        assertEquals(listOf("张三", 0, HeartCheckActivity.fileName), listOf(recorder.patientName, recorder.sex, recorder.fileName))
        assertEquals(HeartCheckActivity.fileName, server.state.files.single().devfilename)

        button.performClick()
        confirm("您确定要停止监测吗？")
        runUntil { showing("继续监测") }
        // button2 of the warning, the continue button, takes the stop back: a second later the
        // recorder is still recording and streaming, and the server file has no end time.
        shown(android.R.id.button2)!!.findViewById<View>(android.R.id.button2).performClick()
        idle(1000)
        assertTrue(recorder.recording && recorder.streaming)
        assertEquals(0L, server.state.files.single().end)
    }

    /** Data files: a Wi-Fi the recorder cannot join sends the user to the Wi-Fi setting; no upload or delete during a
     *  check; a static file has no Wi-Fi upload. */
    @Test
    fun dataFilesRules() {
        val main = home()
        app.sp().putString("wifi_name", "ECG-WIFI")
        // A wrong password keeps the recorder from joining, so the upload turns into a prompt to
        // reconfigure Wi-Fi.
        app.sp().putString("wifi_psw", "wrong")
        Apis.addFile(recorder.address, "S0000002", true).await()
        Apis.addFile(recorder.address, "D0000002", false).await()
        Apis.stopCheck(recorder.address).await()
        main.findViewById<View>(R.id.mDataMgrBtn).performClick()
        val mgr = open(DataMgrActivity::class.java, shadowOf(app).nextStartedActivity)
        val list = mgr.findViewById<RecyclerView>(R.id.mListView)
        runUntil { list.adapter?.itemCount == 2 }
        // Row 1, the static file, has no upload button; row 0 is the dynamic file.
        assertEquals(View.GONE, list.item(1).findViewById<View>(R.id.mUpdateBtn).visibility)
        list.item(0).findViewById<View>(R.id.mUpdateBtn).performClick()
        confirm("该设备需要重新配网，是否现在配置")
        // The prompt's positive button opens WifiSettingV2Activity for a result; no upload starts,
        // and the file state stays 0.
        assertEquals(WifiSettingV2Activity::class.java.name, shadowOf(mgr).nextStartedActivityForResult.intent.component?.className)
        assertFalse(recorder.wifiConnected || recorder.uploadRequested)
        assertEquals(0, server.state.files.last().fileState)

        // A check started while the data manager stays open makes both row actions refuse with a
        // toast; the third server file belongs to the new check.
        startFromHome(main, R.id.mCheck24Btn)
        runUntil { BleDataService.isStartCk.value == true }
        assertEquals("删除文件前请停止监测", toastAfter { list.item(0).findViewById<View>(R.id.mDelBtn).performClick() })
        assertEquals("上传文件前请先停止监测", toastAfter { list.item(0).findViewById<View>(R.id.mUpdateBtn).performClick() })
        assertEquals(3, server.state.files.size)
    }

    /** The recorder's ECG frames: taken from 20-byte notifications, a gap in the frame index filled with empty
     *  frames, the index wrapping from 10000 to 0, a jump of more than 10 dropped and the count taken up again,
     *  a count restarted at 0 taken as it comes. */
    @Test
    fun ecgFramesRules() {
        // Prepares the shared state: checking switched on, lostIndex set back to -1, and
        // StaticEcgUtil started to collect frames.
        BleDataService.isStartCk.value = true
        BleParse.lostIndex = -1
        StaticEcgUtil.start("F0000001", "张三", 1, 40)
        // Builds 182-byte frames with the two header bytes, a first data byte of 7 and the index
        // little-endian at 179-180; for example, 10000 = 0x2710 puts 0x10 and then 0x27.
        fun frame(index: Int) = ByteArray(182).also {
            it[0] = 0xFD.toByte(); it[1] = 0xE2.toByte(); it[8] = 7; it[179] = index.toByte(); it[180] = (index shr 8).toByte()
        }
        //junk first: it completes whatever a recorder left unfinished, then is skipped
        val stream = ByteArray(181) { 0x55 } + listOf(9998, 10000, 0, 1, 30, 31, 0).map { frame(it) }.reduce { a, b -> a + b }
        // The 181 + 7 x 182 = 1455 bytes arrive as 20-byte notifications: 72 full pieces and a
        // final piece of 15.
        stream.toList().chunked(20).forEach { BleParse.parseData(it.toByteArray()) }
        waitUntil { StaticEcgUtil.ecgData.size >= 7 }
        idle(100)
        // 9999 is filled in for the gap, 10000 wraps to 0, the jump from 1 to 30 drops frame 30
        // and 31 is taken again, and the final 0 is kept.
        assertEquals(listOf(9998, 9999, 10000, 0, 1, 31, 0), StaticEcgUtil.ecgData.map { it.id })
        // Real frames keep their 7; the filled-in 9999 is empty, so it reads 0.
        assertEquals(listOf<Byte>(7, 0, 7, 7, 7, 7, 7), StaticEcgUtil.ecgData.map { it.data[0] })
        // Stops collection so StaticEcgUtil does not carry its state into other tests.
        StaticEcgUtil.isStart = false
    }
}
