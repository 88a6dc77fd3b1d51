/*
 * Holds app-wide state in a companion object: the running application, the signed-in user saved as
 * JSON in shared preferences, the BLE client, the push device token and the X5 result. onCreate
 * restores the user first. It then sets up crash reporting, BLE, X5 and push only when the privacy
 * agreement was already accepted; otherwise those init functions wait for a later caller. The base
 * application takes the API base URL, the log tag and the request-signing interceptor from the
 * three overrides.
 */
package com.daltario.ecg

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import cn.com.heaton.blelibrary.ble.Ble
import com.blankj.utilcode.util.AppUtils
import com.google.gson.Gson
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.QbSdk
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.CustomSignInterceptor
import com.daltario.ecg.bean.MyDevice
import com.daltario.ecg.bean.UserInfo
import com.daltario.ecg.ui.account.LoginActivity
import com.daltario.ecg.ui.checking.CheckingMainActivityDeviceFactory
import com.daltario.ecg.ui.checking.CheckingMainActivityBleInitCallback
import com.daltario.ecg.utils.UUID8
import com.daltario.ecg.utils.SharedPreferenceUtils
import net.torberex.library.base.app.BaseApplication

/** 已登录：存有带 token 的用户信息 */
fun isLogin() = !EcgApp.userInfo?.token.isNullOrEmpty()

class EcgApp : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        // This must run first, because initX5, initUmeng and logOut all read app.
        app = this
        // Restores the saved user so a login survives a restart; assigning through the setter also
        // writes the same JSON straight back.
        userInfo = Gson().fromJson(sp().getString(KEY_USER, ""), UserInfo::class.java)
        //已同意隐私政策时，启动即初始化三方SDK
        if (SharedPreferenceUtils.hasAgreePrivacyAgreement()) {
            initCrashReport(this)
            initBle(this)
            initX5()
            initUmeng()
        }
    }

    override fun getBaseUrl() = Apis.baseUrl

    override fun getTag() = "ECG"

    override fun getSignInterceptor() = CustomSignInterceptor()

    companion object {
        private const val KEY_USER = "userInfo"

        lateinit var app: EcgApp
        // Only initBle sets this; because the property is lateinit, using ble or calling clearBle
        // before initBle throws.
        lateinit var ble: Ble<MyDevice>
        // Stays null until push registration succeeds; a failure leaves it unchanged.
        var device_tokens: String? = null
        private var isX5 = false

        // Every assignment is saved, including null on logOut, so the next onCreate restores
        // exactly the last value set.
        var userInfo: UserInfo? = null
            set(value) {
                field = value
                sp().putString(KEY_USER, Gson().toJson(value))
            }

        fun logIn(user: UserInfo) {
            userInfo = user
        }

        fun logOut() {
            userInfo = null
            // NEW_TASK is required to start an activity from the application context; CLEAR_TASK
            // removes every screen behind the login page.
            app.startActivity(Intent(app, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }

        fun initBle(context: Context) {
            val options = Ble.options().apply {
                logBleEnable = AppUtils.isAppDebug()//设置是否输出debug日志
                throwBleException = true //设置是否抛出蓝牙异常
                autoConnect = false//设置是否自动连接
                connectTimeout = 5 * 1000L //设置连接超时时长
                // Each scan lasts 5 * 500 = 2500 ms, and a connection attempt gives up after 5000
                // ms.
                scanPeriod = 5 * 500L//设置扫描时长
                isIgnoreRepeat = false//设置是否过滤扫描到的设备(已扫描到的不会再次扫描)
                setUuidService(UUID8.UUID_SERVICE)
                setUuidWriteCha(UUID8.UUID_WRITE_CHA)
                setUuidNotifyCha(UUID8.UUID_NOTIFY_CHA)
                setFactory(CheckingMainActivityDeviceFactory())
            }
            ble = options.create(context, CheckingMainActivityBleInitCallback())
        }

        fun clearBle() {
            ble.disconnectAll()
        }

        fun initCrashReport(context: Context) {
            CrashReport.initCrashReport(context)
        }

        fun initX5() {
            QbSdk.initX5Environment(app, object : QbSdk.PreInitCallback {
                override fun onCoreInitFinished() {
                }

                override fun onViewInitFinished(succ: Boolean) {
                    // Stays false until the view init reports success, so isX5Succ answers false
                    // while initialisation is still running.
                    isX5 = succ
                }
            })
        }

        fun isX5Succ() = isX5

        fun initUmeng() {
            UMConfigure.init(app, UMConfigure.DEVICE_TYPE_PHONE, "")
            PushAgent.getInstance(app).register(object : IUmengRegisterCallback {
                override fun onSuccess(deviceToken: String) {
                    device_tokens = deviceToken
                }

                override fun onFailure(code: String, msg: String) {
                }
            })
        }

        fun isForeground(context: Context) =
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses?.any {
                it.processName == context.packageName && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            } == true
    }
}
