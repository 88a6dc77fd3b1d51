/*
 * Runs the app's startup screen: it drops duplicate launches, asks for privacy consent on first
 * run, then checks for an app update and fetches a splash image before routing onward. On first
 * consent, checkPermissions requests storage and phone-state permissions and initializes SDKs only
 * if all are granted. Later launches skip the dialog and go straight to checkVersion and
 * checkSplashImg. Routing happens in gotoNext, reached from checkVersion on success, failure or
 * update-dialog cancel. gotoNext pads the wait using the timestamp stored in time, and the screen
 * shares the preference keys "isFirst" and "splashFilePath" across launches.
 */
package com.daltario.ecg.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.blankj.utilcode.util.AppUtils
import com.gyf.immersionbar.ImmersionBar
import com.hailong.appupdate.AppUpdateManager
import com.hailong.appupdate.widget.OnCancelListener
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.postDelay
import com.lxj.androidktx.core.putBoolean
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.remove
import com.lxj.androidktx.core.sp
import com.lxj.xpopup.XPopup
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.bugly.crashreport.CrashReport
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.isLogin
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.SplashImg
import com.daltario.ecg.ui.account.LoginActivity
import com.daltario.ecg.ui.checking.CheckingMainActivity
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.ui.pop.PrivacyPolicyDialog
import com.daltario.ecg.utils.SharedPreferenceUtils
import com.daltario.ecg.utils.VersionUtil
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException
import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import net.torberex.library.base.ui.BaseActivity
import org.jetbrains.anko.startActivity
import java.io.File

class SplashActivity : BaseActivity() {

    /**
     * Wall-clock start in milliseconds, set in initView and read by gotoNext to work out how much
     * of the minimum display time is left.
     */
    private var time = 0L
    /**
     * Minimum time in milliseconds the splash stays up before routing.
     */
    private var postTime = 5000

    override fun initBeforeSetView() {
        //三方Bar
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.colorNavigation)
                .init()
    }

    override fun initView(savedInstanceState: Bundle?) {
        // 判断当前Activity是否为根Activity
        if (!isTaskRoot) {
            finish()
            return
        }
        //判断当前Activity是否应该被销毁
        if (this.intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }

        //设置版本号
        mVersion.text = "V${AppUtils.getAppVersionName()}"

        // Recorded before the consent dialog, so time the user spends reading it counts toward
        // postTime; a reply after five seconds leaves gotoNext with no extra delay.
        time = System.currentTimeMillis()

        // Only this first-consent path reaches checkPermissions and initSdk; once consent is
        // stored, initView goes straight to the network checks.
        if (!SharedPreferenceUtils.hasAgreePrivacyAgreement()) { //判定用户是否同意过隐私政策
            XPopup.Builder(this)
                    .dismissOnTouchOutside(false)
                    .asCustom(PrivacyPolicyDialog.create(this,"服务协议和隐私政策",
                            confirmListener = {
                                SharedPreferenceUtils.setAgreePrivacyAgreement(true)
                                checkPermissions()
                            },
                            cancelListener = {
                                System.exit(-1)
                            })).show()
        } else {
            //检测更新
            checkVersion()
            //检测启动页图片
            checkSplashImg()
        }

    }

    private fun checkPermissions() {
        val permissions = arrayOf(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
        // The combined request emits true only when every listed permission is granted; a denial
        // skips initSdk, but the version and splash checks still run.
        RxPermissions(this).request(
                *permissions
        ).subscribe { granted ->
            if (granted) {
                initSdk()
            }
            //检测更新
            checkVersion()
            //检测启动页图片
            checkSplashImg()
        }
    }

    /**
     * Both buttons finish the activity, and setCancelable(false) stops the back key from
     * dismissing the dialog without a choice.
     */
    private fun showMissingPermissionDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.basic_help)
        builder.setMessage(R.string.basic_string_help_text)

        // 拒绝, 退出应用
        builder.setNegativeButton(R.string.basic_quit) { dialog, _ ->
            dialog.dismiss()
            finish()
        }

        builder.setPositiveButton(R.string.basic_settings) { _, _ ->
            startAppSettings()
            finish()
        }
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * 启动应用的设置
     */
    private fun startAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The "package:" URI points the system settings screen at this app's own details page.
        intent.data = Uri.parse("package:$packageName")
        startActivity(intent)
    }

    /**
     * 启动页图片
     */
    private fun downloadSplash(imgUrl: String) {
        val uri = Uri.parse(imgUrl)
        var root = this.externalCacheDir?.path
        if (null == root) root = this.cacheDir.path
        // The cache file name is the last URL path segment, for example .../img/cover.png saves as
        // cover.png in the external cache dir, or the internal one when external storage is
        // unavailable.
        val fileName = uri.pathSegments[uri.pathSegments.size - 1]

        val filePath = root+ File.separator+fileName;
        val file = File(filePath)
        val alreadyFilePath = sp().getString("splashFilePath", "")
        // The download is skipped only when the stored path matches this one and the file is still
        // on disk; a deleted file or a different image name triggers a fresh download.
        var isFileSame = alreadyFilePath!!.isNotEmpty() && alreadyFilePath == filePath
        if (isFileSame && file.exists()) {
            return
        }
        //下载
        EasyHttp.downLoad(imgUrl)
            .savePath(root)
            .saveName(fileName)
            .execute(object : DownloadProgressCallBack<String>() {
                override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                    //进度
                }

                override fun onStart() {
                }

                override fun onComplete(path: String) {
                    // The path is stored only after a completed download, so a failed attempt
                    // keeps the previous value.
                    sp().putString("splashFilePath", filePath)
                }

                override fun onError(e: ApiException) {
                    //下载失败
                }
            })
    }

    /**
     * 检查GPS是否已经打开
     */
    private fun checkGPSIsOpen(): Boolean {
        val mLocationManager = getSystemService(
                Context.LOCATION_SERVICE) as LocationManager
        // Reports whether the GPS location provider is switched on.
        return mLocationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    internal fun gotoNext() {
        val elapsed = System.currentTimeMillis() - time
        // The delay is postTime minus elapsed, never negative: elapsed 1200 ms gives 3800 ms, and
        // elapsed 6000 ms gives 0.
        this@SplashActivity.postDelay(if (elapsed < postTime) postTime - elapsed else 0L) {
            sp().apply {
                // "isFirst" defaults to true, so a fresh install shows GuideActivity once and
                // clears the flag before any later launch.
                if (getBoolean("isFirst", true)) {
                    putBoolean("isFirst", false)
                    startActivity<GuideActivity>()
                } else if (isLogin()) {
                    CrashReport.setUserId(EcgApp.userInfo?.customer_id)
                    // The application ID decides which home screen a logged-in user gets.
                    if(packageName == "com.daltario.checking") {
                        startActivity<CheckingMainActivity>()
                    }else{
                        startActivity<MainActivity>()
                    }
                } else {
                    startActivity<LoginActivity>()
                }
            }
            // Finishing after starting the next screen keeps the splash out of the back stack.
            finish()
        }
    }

    override fun getLayoutId() = R.layout.activity_splash

    private fun initSdk() {
        // The SDK setup calls run one after another on the main thread; initX5 runs only while
        // isX5Succ reports false.
        MainScope().launch(Dispatchers.Main) {
            //初始化崩溃上报
            EcgApp.initCrashReport(context.applicationContext)
            EcgApp.initBle(context.applicationContext)
            if(!EcgApp.isX5Succ()){
                EcgApp.initX5()
            }
            EcgApp.initUmeng()
        }
    }

    fun checkVersion() {
        // bindToLifecycle drops the result if the activity is destroyed first, so gotoNext is not
        // called on a dead screen.
        Apis.checkVersion()
                .bindToLifecycle(this)
                .subscribe(object : RxSubscriber<com.daltario.ecg.api.checkVersion>(
                        this@SplashActivity
                ) {
                    override fun onSucc(versionData: com.daltario.ecg.api.checkVersion) {
                        // When version_judg returns true for the server's versionNumOut against
                        // the installed version name, the update dialog is shown. Otherwise the
                        // app routes on at once.
                        if (VersionUtil.version_judg(versionData.versionNumOut, AppUtils.getAppVersionName())) {
                            showUpdateDialog(
                                    Apis.url("https://www.app-server.example:8091") + versionData.appPath,
                                    arrayOf(versionData.updateContent),
                                    versionData.updateTitle,
                                    versionData.forceUpdate == "Y"
                            ) {
                                // Dismissing the update dialog continues normal routing.
                                gotoNext()
                            }
                        } else {
                            gotoNext()
                        }
                    }

                    override fun onFail(code: Int, msg: String) {
                        // A failed version check still routes on, so a network error cannot leave
                        // the user stuck on the splash.
                        gotoNext()
                    }
                })
    }

    fun checkSplashImg() {
        Apis.getSplashImg()
                .bindToLifecycle(this)
                .subscribe(object : RxSubscriber<SplashImg>(
                        this@SplashActivity
                ) {
                    override fun onSucc(data: SplashImg) {
                        if(data.coverImg.isNotEmpty()){
                            // The server image is loaded after a one-second delay, so the default
                            // splash is on screen first.
                            postDelay(1000) {
                                imgSplash.load(Apis.url("https://www.app-server.example:8091") + data.coverImg, isCenterCrop = true)
                            }
                        }else{
                            // An empty cover image, or the failure below, clears the stored path,
                            // so downloadSplash's cache check will not match next time.
                            sp().remove("splashFilePath")
                        }
                    }

                    override fun onFail(code: Int, msg: String) {
                        sp().remove("splashFilePath")
                    }
                })
    }

    internal fun showUpdateDialog(
            url: String,
            msg: Array<String>,
            title: String,
            isMustUpdate: Boolean,
            cancelListener: OnCancelListener
    ) {
        // The builder receives the full download URL, content lines, title and force flag;
        // cancelListener is the route back to gotoNext.
        AppUpdateManager.Builder(this)
                .apkUrl(url)
                .updateContent(msg)
                .title(title)
                .updateForce(isMustUpdate)
                .cancelListener(cancelListener)
                .build()
    }
}
