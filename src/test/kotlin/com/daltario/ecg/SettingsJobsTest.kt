/*
 * Robolectric tests that drive the help, feedback, about, agreement, settings, battery-permission,
 * QR hospital-binding and version-check screens against the shared fake `server`, then assert on
 * the started intents, toasts, dialogs and recorded server state. Each test signs a user in or
 * seeds preferences, builds the activity under test, clicks views found by id or text, and waits
 * for asynchronous answers with `waitUntil` or by advancing the main looper. `setUp` pins the
 * server's offered version to 1.3.0, and `restore` writes back the version fields tests change.
 * The helpers `scan` and `pick` chain the "me" tab, the scanner activity and the tab's result
 * handling by hand, because Robolectric does not deliver activity results on its own.
 */
package com.daltario.ecg

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.daltario.ecg.ui.SplashActivity
import com.daltario.ecg.ui.WebViewActivity
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.ui.main.MainHomeFragment
import com.daltario.ecg.ui.main.MyFragment
import com.daltario.ecg.ui.other.AboutActivity
import com.daltario.ecg.ui.other.AgreementActivity
import com.daltario.ecg.ui.other.FeedBackActivity
import com.daltario.ecg.ui.other.HelpActivity
import com.daltario.ecg.ui.scan.ScannerActivity
import com.daltario.ecg.ui.set.AccountMgrActivity
import com.daltario.ecg.ui.set.RootMgrActivity
import com.daltario.ecg.ui.set.SetActivity
import com.daltario.ecg.utils.SharedPreferenceUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lxj.androidktx.core.putBoolean
import com.lxj.androidktx.core.sp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Help, feedback, about, agreement; settings; hospital by QR code; version check. */
@RunWith(EcgTestRunner::class)
class SettingsJobsTest {
    /**
     * Read on each use rather than captured, so every access goes to the current test's
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so it always reaches the `version` object of the server content as it stands after
     * `server.reset()`.
     */
    private val version get() = server.content.obj("version")
    /**
     * Captured when the test instance is built, before `setUp` overrides it, so `restore` can put
     * the seeded value back.
     */
    private val seeded = server.content.obj("version")["versionNumOut"].asString

    @Before
    fun setUp() {
        server.reset()
        // Every version offer in these tests starts from 1.3.0, which is why the settings and
        // forced-update tests expect "v1.3.0" and ecg-1.3.0.apk.
        version.addProperty("versionNumOut", "1.3.0")
        // Granted up front so the scanner and the album picker never stop at a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun restore() {
        // `forceUpdate` and `audit` are written whether or not a test changed them, so later tests
        // get no forced update and an audit of 0.
        version.addProperty("versionNumOut", seeded)
        version.addProperty("forceUpdate", "N")
        server.content.obj("upgradeNotice").addProperty("audit", "0")
    }

    /**
     * Pops the intent from Robolectric's queue, so a second call returns the next started activity
     * or null.
     */
    private fun nextScreen(): Intent? = shadowOf(app).nextStartedActivity
    /**
     * Null when no toast has been shown since the last `ShadowToast.reset()`.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Depth-first walk in child order; EditTexts and Buttons are TextViews, so they are collected
     * too, and their children are not searched.
     */
    private fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
    /**
     * Throws `NoSuchElementException` when no view has exactly this text.
     */
    private fun View.byText(text: String) = texts().first { it.text.toString() == text }
    /**
     * Fails if no dialog has been shown or the latest one has no window.
     */
    private fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Advances the main looper's clock by `ms` and runs what falls due; with 0 it runs only the
     * tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A user with name, sex and birthday (the home checks ask for them), signed in. */
    private fun completeUser() {
        // Adds gender and birthday to the registered account before signing in, so the home
        // screen's profile checks pass.
        server.register("13800000001", name = "张三").info.f += mapOf("gender" to "1", "birthday" to "1980-01-01")
        signIn()
    }

    // ---- help, feedback, about, agreement

    private fun feedback(type: String?, content: String, phone: String): FeedBackActivity {
        // With a null `type`, the type picker is never opened, which lets the refusal tests submit
        // without a type.
        val a = Robolectric.buildActivity(FeedBackActivity::class.java).setup().get()
        if (type != null) {
            a.findViewById<View>(R.id.mTypeBtn).performClick()
            // The picker's choices are found by their shown text inside the latest dialog.
            dialogView().byText(type).performClick()
        }
        a.findViewById<EditText>(R.id.mInputEt).setText(content)
        a.findViewById<EditText>(R.id.mPhoneEt).setText(phone)
        // Save is clicked last, after both fields are set; callers read `isFinishing` on the
        // returned activity to see whether it was accepted.
        a.findViewById<View>(R.id.mSaveBtn).performClick()
        return a
    }

    @Test
    fun helpFeedbackAboutAgreement() {
        completeUser()
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        assertTrue(help.window.decorView.texts().any { it.text.startsWith("1. 如何连接设备") })
        assertTrue(Robolectric.buildActivity(AboutActivity::class.java).setup().get().window.decorView.texts().any { it.text == "版本 v1.2.6" })
        val agreement = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        // The agreement page is loaded from the fake server's base URL, so this also checks that
        // the URL is built from that base.
        assertEquals("${server.baseUrl}/agreement.html", shadowOf(agreement.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        val a = feedback("性能问题", "测量时蓝牙经常断开", "13900000002")
        // The counter shows the content's length over the 500 limit; the content typed above is 9
        // characters, hence "9/500".
        assertEquals("9/500", a.findViewById<TextView>(R.id.mInputCountTv).text.toString())
        // Submission is asynchronous, so the test waits for the screen to close before reading the
        // toast and server state.
        waitUntil { a.isFinishing }
        assertEquals("提交成功!", toast())
        val f = server.state.feedbacks.single()
        // The feedback's user id must equal the signed-in user's `customer_id`.
        assertEquals(listOf("性能问题", "测量时蓝牙经常断开", "13900000002", EcgApp.userInfo!!.customer_id), listOf(f.type, f.content, f.user_phone, f.user_id))
    }

    @Test
    fun feedbackRefusesEmptyContentOrPhone() {
        completeUser()
        assertFalse(feedback(null, "", "13900000002").isFinishing)
        assertEquals("请输入不超过500字的反馈内容!", toast())
        // Content is present but the phone is empty, so this refusal comes from the phone check.
        assertFalse(feedback(null, "有问题", "").isFinishing)
        assertEquals("请输入您的联系方式!", toast())
        // 600 characters are typed but the field keeps 500, so input is capped at the counter's
        // limit; the phone is empty, so this submission is refused too.
        assertEquals(500, feedback(null, "长".repeat(600), "").findViewById<EditText>(R.id.mInputEt).text.length)
        // None of the three refused submissions may reach the feedback insert endpoint.
        assertFalse(server.state.calls.contains("/YLAPI/Api/manager/feedback/insert"))
    }

    // ---- settings

    @Test
    fun settingsScreensOpenAndAct() {
        completeUser()
        val set = Robolectric.buildActivity(SetActivity::class.java).setup().get()
        // The settings row shows the installed version, the same v1.2.6 the about screen shows.
        assertTrue(set.findViewById<TextView>(R.id.checkVersion).text.endsWith("（当前版本v1.2.6）"))
        set.findViewById<View>(R.id.mAccountMgrBtn).performClick()
        assertEquals(AccountMgrActivity::class.java.name, nextScreen()!!.component!!.className)
        // Each item is a nested pair: `btn.first` is the view id, `btn.second` the expected title,
        // and the outer second is the page name on the server.
        for ((btn, page) in listOf(R.id.mRuleBtn to "用户服务协议" to "agreement", R.id.mPrivacyPolicyBtn to "隐私政策" to "privacy")) {
            set.findViewById<View>(btn.first).performClick()
            val web = nextScreen()!!
            assertEquals(WebViewActivity::class.java.name, web.component!!.className)
            assertEquals(listOf(btn.second, "${server.baseUrl}/$page.html"), listOf(web.getStringExtra("title"), web.getStringExtra("url")))
        }
        set.findViewById<View>(R.id.mRootMgrBtn).performClick()
        // Built from the intent settings started, so the screen runs as if opened from settings.
        val root = Robolectric.buildActivity(RootMgrActivity::class.java, nextScreen()).setup().get()
        root.findViewById<View>(R.id.mRootBtn).performClick()
        // With battery optimization not yet ignored, the button asks the system to exempt this
        // package, addressed by a `package:` URI.
        val request = shadowOf(root).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.action)
        assertEquals("package:${app.packageName}", request.intent.dataString)
        set.findViewById<View>(R.id.checkVersion).performClick()
        // The version check answers asynchronously; the offer's title carries the 1.3.0 seeded in
        // `setUp`.
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals("发现新版本 v1.3.0", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
    }

    @Test
    fun rootMgrOpensTheMakersSettingsOrSaysAlreadyAllowed() {
        val root = Robolectric.buildActivity(RootMgrActivity::class.java).setup().get()
        // Marks the app as already exempt, so the button must only toast and start nothing.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        root.findViewById<View>(R.id.mRootBtn).performClick()
        assertEquals("已开启后台运行权限!", toast())
        assertNull(shadowOf(root).nextStartedActivityForResult)

        fun oem(brand: String): Intent? {
            // `Build.BRAND` is overwritten by reflection before each click, so the OEM button's
            // choice of settings screen follows the brand.
            ReflectionHelpers.setStaticField(Build::class.java, "BRAND", brand)
            root.findViewById<View>(R.id.mOEMBtn).performClick()
            // Null when the brand has no known settings screen.
            return shadowOf(root).nextStartedActivity
        }
        val brand = Build.BRAND
        try {
            // HONOR phones get Huawei's startup manager component.
            assertEquals(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), oem("HONOR")!!.component)
            assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", oem("Xiaomi")!!.component!!.className)
            //makers whose settings app is opened by its launcher
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.iqoo.secure"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.iqoo.secure"; name = "com.iqoo.secure.MainActivity" } })
            // For this brand the intent comes from the launcher entry registered above; without
            // it, the package would not resolve.
            assertEquals("com.iqoo.secure", oem("vivo")!!.component!!.packageName)
            // An unknown brand starts no activity.
            assertNull(oem("robolectric"))
        } finally {
            // Restored in `finally` so a failed assertion cannot leak the fake brand into later
            // tests.
            ReflectionHelpers.setStaticField(Build::class.java, "BRAND", brand)
        }
    }

    // ---- hospital by QR code

    private fun qr(text: String): Bitmap {
        // Encodes the text as a 240×240 QR bit matrix.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Pixels are row-major: index `it` maps to x = it % 240 and y = it / 240, so index 241 is
        // pixel (1, 1), matching the layout `createBitmap` expects.
        return Bitmap.createBitmap(IntArray(240 * 240) { if (m[it % 240, it / 240]) Color.BLACK else Color.WHITE }, 240, 240, Bitmap.Config.ARGB_8888)
    }

    private fun mainOn(index: Int): MainActivity {
        // Agreement, the notification flag and BLE setup are done first, so MainActivity starts
        // past those gates.
        SharedPreferenceUtils.setAgreePrivacyAgreement(true)
        app.sp().putBoolean("isNotification", true)
        EcgApp.initBle(app) //as EcgApp.onCreate does once the privacy policy is agreed
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("index", index)).setup().get()
        // Fragments are attached asynchronously, so callers may only look them up after this wait.
        waitUntil { main.supportFragmentManager.fragments.isNotEmpty() }
        return main
    }

    /**
     * `single()` fails if the activity holds no fragment of this type, or more than one.
     */
    private inline fun <reified T : Fragment> MainActivity.fragment() = supportFragmentManager.fragments.filterIsInstance<T>().single()

    /** The "me" tab's scan button: the scanner opens, sees [frame] and hands its text back to the tab. */
    private fun scan(main: MainActivity, frame: Bitmap): Boolean {
        main.fragment<MyFragment>().requireView().findViewById<View>(R.id.mScanHospitalBtn).performClick()
        // The scanner is expected to be started for a result, and this call removes it from the
        // queue.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, started.intent.component!!.className)
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java, started.intent).setup().get()
        // A false return means the frame held no readable code; the scanner then stays open and
        // nothing is passed back.
        if (!scanner.getCaptureHelper()!!.onFrame(frame)) return false
        assertTrue(scanner.isFinishing)
        val result = shadowOf(scanner)
        // Robolectric does not return results by itself, so the scanner's code and data are handed
        // to the main activity here.
        shadowOf(main).receiveResult(started.intent, result.resultCode, result.resultIntent)
        return true
    }

    /** The scanner's album button: the user picks a picture of the code from the gallery (the file at its content uri). */
    private fun pick(main: MainActivity, picture: Bitmap) {
        // The picture is written as a PNG into the cache, where the fake cursor below points.
        val file = java.io.File(app.cacheDir, "qr.png").apply { outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val uri = android.net.Uri.parse("content://com.android.gallery3d.provider/picasa/item/1")
        // Any query on the gallery URI gets one row whose string column is this file's path, so
        // the scanner reads the picture from disk.
        shadowOf(app.contentResolver).setCursor(uri, object : org.robolectric.fakes.BaseCursor() {
            override fun moveToFirst() = true
            override fun getString(column: Int) = file.path
            override fun close() {}
        })
        main.fragment<MyFragment>().requireView().findViewById<View>(R.id.mScanHospitalBtn).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java, started.intent).setup().get()
        scanner.findViewById<View>(R.id.ivBitmap).performClick()
        // The album request is answered with RESULT_OK and the gallery URI, as a user's pick would
        // be.
        shadowOf(scanner).receiveResult(shadowOf(scanner).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(scanner.isFinishing)
        // The scanner's result, whether or not a code was found, is passed back to the main
        // activity.
        shadowOf(main).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    @Test
    fun bindHospitalByQrCode() {
        completeUser()
        // Index 3 opens the main screen on the "me" tab.
        val main = mainOn(3)
        val my = main.fragment<MyFragment>()
        assertTrue(scan(main, qr("H1001")))
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<TextView>(R.id.hospitalNameBtn)
        // Before binding, the dialog shows the scanned code itself.
        assertEquals("H1001", name.text.toString())
        name.performClick()
        // Binding is asynchronous; it is done once the tab shows the hospital name the server
        // holds for H1001.
        waitUntil { my.requireView().findViewById<TextView>(R.id.hospitalName).text == "示例市人民医院心内科" }
        assertFalse(dialog.isShowing)
        // The code must be stored both on the server account and in the local user.
        assertEquals("H1001", server.state.accounts.values.single().info.hospital_id)
        assertEquals("H1001", EcgApp.userInfo!!.hospital_id)
        assertTrue(my.requireView().findViewById<View>(R.id.hospitalName).isShown)
    }

    @Test
    fun hospitalRuleUnknownCodeRescanAndBlankFrame() {
        completeUser()
        val main = mainOn(0)
        val home = main.fragment<MainHomeFragment>()
        home.requireView().findViewById<View>(R.id.mMyDocBtn).performClick()
        // With no hospital bound, the home screen's doctor button only shows the bind prompt.
        assertEquals("请\"扫一扫\"绑定医院", toast())
        main.findViewById<View>(R.id.mMyTab).performClick()
        // Gives the tab switch time to run before waiting for the "me" fragment to become visible.
        idle(300)
        waitUntil { main.supportFragmentManager.fragments.any { it is MyFragment && it.isVisible } }
        //nothing readable in the frame: the scanner stays open
        val blank = Bitmap.createBitmap(IntArray(240 * 240) { Color.WHITE }, 240, 240, Bitmap.Config.ARGB_8888)
        assertFalse(scan(main, blank))
        //the album left without a picture: the scanner stays open
        main.fragment<MyFragment>().requireView().findViewById<View>(R.id.mScanHospitalBtn).performClick()
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        scanner.findViewById<View>(R.id.ivBitmap).performClick()
        // A cancelled album pick must leave the scanner open.
        shadowOf(scanner).receiveResult(shadowOf(scanner).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertFalse(scanner.isFinishing)
        //a picture from the album without a code
        pick(main, blank)
        // A picture without a code still closes the scanner, and the result is reported by toast.
        waitUntil { toast() == "未识别到医院信息" }
        //a code the server does not know
        assertTrue(scan(main, qr("H9999")))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.hospitalNameBtn).performClick()
        waitUntil { toast() == "未找到该医院" }
        // An unknown code leaves the account's hospital id empty.
        assertEquals("", server.state.accounts.values.single().info.hospital_id)
        //scan again from the dialog, then bind
        assertTrue(scan(main, qr("H1002")))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.scanBtn).performClick()
        // Checks that the dialog's rescan button starts the scanner and removes that intent, so
        // the next `scan` reads its own.
        assertEquals(ScannerActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
        assertTrue(scan(main, qr("H1002")))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.hospitalNameBtn).performClick()
        waitUntil { EcgApp.userInfo!!.hospital_id == "H1002" }
        main.findViewById<View>(R.id.mHomeTab).performClick()
        idle(300)
        // Clears earlier toasts so the null check below only sees what this click shows.
        ShadowToast.reset()
        home.requireView().findViewById<View>(R.id.mMyDocBtn).performClick()
        assertNull(toast())
        //the rule passed: the next check (membership) answers
        waitUntil { ShadowDialog.getLatestDialog()?.window?.decorView?.texts()?.any { it.text.startsWith("您还未成为会员") } == true }
    }

    // ---- version check

    private fun splash(): SplashActivity {
        SharedPreferenceUtils.setAgreePrivacyAgreement(true)
        // Turns off the first-run path, so the splash goes to the version check and then to the
        // main screen.
        app.sp().putBoolean("isFirst", false)
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    /** The version the phone has installed. */
    private fun installed(version: String) {
        // Changes the version name Robolectric reports for the app, which the version check
        // compares with the server's.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = version
    }

    @Test
    fun newerVersionOfferedSameNot() {
        completeUser()
        installed("1.2")
        version.addProperty("versionNumOut", "1.3")
        var s = splash()
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        // The server sends "1.3", and the title is expected to read v1.3.0.
        assertEquals("发现新版本 v1.3.0", shadowOf(offer).title)
        assertEquals("1. 优化心电监测体验\n2. 修复已知问题", shadowOf(offer).message)
        offer.getButton(Dialog.BUTTON_NEGATIVE).performClick() // 以后再说
        // Declining lets the splash continue; the 6 s of idling covers its delay before
        // MainActivity starts.
        idle(6000)
        assertEquals(MainActivity::class.java.name, nextScreen()!!.component!!.className)
        assertTrue(s.isFinishing)

        //the app already updated to the server's version
        installed("1.3.0")
        version.addProperty("versionNumOut", "1.3.0")
        // Clears the dialog record of the first splash, so the null check below applies only to
        // the second.
        ShadowDialog.reset()
        s = splash()
        // Counts both splashes' checks, so this waits for the second one to be sent.
        waitUntil { server.state.calls.count { it.endsWith("appCheck") } == 2 }
        // `peek` leaves the intent queued for the `nextScreen()` that follows; each try idles 1 s
        // so a late answer can arrive.
        waitUntil { idle(1000); shadowOf(app).peekNextStartedActivity() != null } //the answer may come after the check is asked
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, nextScreen()!!.component!!.className)
    }

    @Test
    fun mainOffersUpdateDownloadsOnAcceptAndShowsUpgradeNotice() {
        completeUser()
        // A forced update hides the decline button, and an audit of 1 makes the upgrade notice
        // show as well.
        version.addProperty("forceUpdate", "Y")
        server.content.obj("upgradeNotice").addProperty("audit", "1")
        val main = mainOn(0)
        // Waits for both the offer and the notice request, since they answer independently.
        waitUntil { ShadowDialog.getShownDialogs().any { it is AlertDialog } && server.state.calls.any { it.endsWith("getAppUpgradeNotice") } }
        idle()
        val offer = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single()
        assertEquals(View.GONE, offer.getButton(Dialog.BUTTON_NEGATIVE).visibility) // forced: no "以后再说"
        offer.getButton(Dialog.BUTTON_POSITIVE).performClick() // 立即更新
        idle()
        val dm = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Request ids 0 to 3 are probed, and exactly one queued download is expected, for the APK
        // of the seeded 1.3.0.
        assertEquals("${server.baseUrl}/upload/app/ecg-1.3.0.apk", shadowOf((0L..3L).mapNotNull { dm.getRequest(it) }.single()).uri.toString())
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(R.id.textTitle)?.text == "公告" })
    }
}
