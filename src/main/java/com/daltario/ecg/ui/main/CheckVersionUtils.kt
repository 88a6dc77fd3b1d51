/*
 * Checks the server for a newer app build and, when one applies, shows the app update dialog.
 * checkVersion() requests the version record, which is tied to the activity's lifecycle. On
 * success, it compares the server's version with the installed version name and, if needed, passes
 * the download path, text and force flag to showUpdateDialog. Failures are only shown when
 * isShowErr is set.
 */
package com.daltario.ecg.ui.main

import com.blankj.utilcode.util.AppUtils
import com.hailong.appupdate.AppUpdateManager
import com.lxj.androidktx.core.toast
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.checkVersion
import com.daltario.ecg.utils.VersionUtil
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import net.torberex.library.base.ui.BaseActivity

class CheckVersionUtils(val activity: BaseActivity, val isShowErr: Boolean) {
    fun checkVersion() {
        Apis.checkVersion().bindToLifecycle(activity).subscribe(
            object : RxSubscriber<checkVersion>(activity) {
                override fun onSucc(t: checkVersion) {
                    // The dialog opens only when VersionUtil.version_judg returns true for the
                    // server's versionNumOut against the installed version name; otherwise success
                    // does nothing.
                    if (VersionUtil.version_judg(t.versionNumOut, AppUtils.getAppVersionName())) {
                        // Only a forceUpdate of exactly "Y" makes the update mandatory, so "N",
                        // null or "y" all give an optional update.
                        showUpdateDialog(Apis.url("https://www.ecg-service.example:8091") + t.appPath, arrayOf(t.updateContent), t.updateTitle, t.forceUpdate == "Y")
                    }
                }

                override fun onFail(code: Int, msg: String) {
                    // Silent checks skip the toast; successful checks never show a message here,
                    // even when no update applies.
                    if (isShowErr) {
                        activity.toast(msg)
                    }
                }
            })
    }

    /**
     * Loads the values into AppUpdateManager.Builder and finishes with build(); nothing else is
     * done with the result here.
     */
    private fun showUpdateDialog(url: String, msg: Array<String>, title: String?, isMustUpdate: Boolean) {
        AppUpdateManager.Builder(activity)
            .apkUrl(url)
            .updateContent(msg)
            .title(title)
            .updateForce(isMustUpdate).build()
    }
}
