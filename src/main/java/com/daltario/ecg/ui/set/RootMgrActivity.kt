/*
 * Helps the user keep the app running in the background by opening system screens. One button
 * checks the device brand and opens that vendor's auto-start or security manager, either by an
 * explicit component or by a package's launch intent. The other button checks whether the app is
 * exempt from battery optimizations and, if it is not, asks the system to exempt it. Brands are
 * compared in lower case in a fixed order, and fallbacks are chained through caught exceptions
 * that try alternative package or activity names in turn.
 */
package com.daltario.ecg.ui.set

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toast
import com.daltario.ecg.R
import kotlinx.android.synthetic.main.activity_rootmgr.*
import net.torberex.library.base.ui.BaseActivity

class RootMgrActivity : BaseActivity() {

    override fun initView(savedInstanceState: Bundle?) {
        mOEMBtn.click {
            // The first matching brand wins; if no check matches, the click does nothing.
            if (isHuawei()){
                goHuaweiSetting()
            }else if (isXiaomi()){
                goXiaomiSetting()
            }else if (isMeizu()){
                goMeizuSetting()
            }else if (isOPPO()){
                goOPPOSetting()
            }else if (isSamsung()){
                goSamsungSetting()
            }else if (isVIVO()){
                goVIVOSetting()
            }else if (isSmartisan()){
                goSmartisanSetting()
            }
        }

        mRootBtn.click {
            // Shows a toast only when the app is already exempt; otherwise it opens the system's
            // exemption request.
            if (isIgnoringBatteryOptimizations()){
                toast("已开启后台运行权限!")
            }else{
                requestIgnoreBatteryOptimizations()
            }
        }
    }

    /***
     * Android 6.0 及以上设置ignore 电池优化
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        var isIgnoring = false
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The result is whatever the power service reports for this package; the initial false is
        // always overwritten.
        isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName)
        return isIgnoring
    }

    fun requestIgnoreBatteryOptimizations() {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // The system reads the package: URI to decide which app the exemption request is for.
            intent.data = Uri.parse("package:$packageName")
            startActivityForResult(intent,888)
        } catch (e: Exception) {
            // A failure to start the request is only printed, so the screen stays as it was.
            e.printStackTrace()
        }
    }

    private fun showActivity(packageName:String){
        // The !! throws when the package has no launch intent; the OPPO and Samsung chains catch
        // this and move to the next package.
        val intent = packageManager.getLaunchIntentForPackage(packageName)!!
        startActivity(intent)
    }

    private fun showActivity(packageName:String,activityDir:String) {
        val intent = Intent()
        intent.component = ComponentName(packageName, activityDir)
        // Opens a named activity in another app in its own task; if that component does not exist,
        // startActivity throws, and callers use that to fall back.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }


    /**
     * 判断是否为华为手机
     */
    fun isHuawei(): Boolean {
        if (Build.BRAND == null) {
            return false
        } else {
            // Either of two lower-cased brand strings counts as a match.
            return Build.BRAND.toLowerCase() == "huawei" || Build.BRAND.toLowerCase() == "honor"
        }
    }

    private fun goHuaweiSetting() {
        try {
            // Tries the startup-manager screen first and falls back to the boot-start screen; an
            // exception thrown by the fallback is not caught here.
            showActivity("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        } catch (e: Exception) {
            showActivity("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity")
        }
    }

    /**
     * 判断是否为小米手机
     *
     * @return true小米手机
     */
    fun isXiaomi(): Boolean {
        return if (Build.BRAND != null && Build.BRAND.toLowerCase() == "xiaomi") {
            true
        } else {
            false
        }
    }

    private fun goXiaomiSetting() {
        showActivity("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
    }

    /**
     * 判断是否为OPPO手机
     *
     * @return true为OPPO手机
     */
    fun isOPPO(): Boolean {
        return (Build.BRAND != null
                && Build.BRAND.toLowerCase() == "oppo")
    }

    /**
     * oppo自启动
     */
    private fun goOPPOSetting() {
        try {
            // Tries four launch packages in order; each failure moves on to the next, and only an
            // exception from the last one escapes.
            showActivity("com.coloros.phonemanager")
        } catch (e1: Exception) {
            try {
                showActivity("com.oppo.safe")
            } catch (e2: Exception) {
                try {
                    showActivity("com.coloros.oppoguardelf")
                } catch (e3: Exception) {
                    showActivity("com.coloros.safecenter")
                }
            }

        }
    }

    /**
     * 判断是否为VIVO手机
     *
     * @return true为VIVO手机
     */
    fun isVIVO(): Boolean {
        return (Build.BRAND != null
                && Build.BRAND.toLowerCase() == "vivo")
    }

    private fun goVIVOSetting() {
        // There is no fallback here: a missing launch intent makes showActivity throw.
        showActivity("com.iqoo.secure")
    }

    /**
     * 判断是否为魅族手机
     *
     * @return true为魅族手机
     */
    fun isMeizu(): Boolean {
        return (Build.BRAND != null
                && Build.BRAND.toLowerCase() == "meizu")
    }

    private fun goMeizuSetting() {
        showActivity("com.meizu.safe")
    }

    /**
     * 判断是否为三星手机
     *
     * @return true为三星手机
     */
    fun isSamsung(): Boolean {
        return (Build.BRAND != null
                && Build.BRAND.toLowerCase() == "samsung")
    }

    private fun goSamsungSetting() {
        try {
            // Tries one launch package and then a second; an exception from the second is not
            // caught.
            showActivity("com.samsung.android.sm_cn")
        } catch (e: Exception) {
            showActivity("com.samsung.android.sm")
        }
    }

    /**
     * 判断是否为锤子手机
     *
     * @return true为锤子手机
     */
    fun isSmartisan(): Boolean {
        return (Build.BRAND != null
                && Build.BRAND.toLowerCase() == "smartisan")
    }

    private fun goSmartisanSetting() {
        showActivity("com.smartisanos.security")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_rootmgr
    }
}
