/*
 * Finishes login once the full user profile arrives. It records the user id for crash reports,
 * attaches the token from the login step and stores the user. It then opens the main screen chosen
 * by package name and closes the login activity.
 */
package com.daltario.ecg.ui.account

import android.app.Activity

import com.lxj.androidktx.core.putBoolean
import com.lxj.androidktx.core.sp
import com.tencent.bugly.crashreport.CrashReport
import com.daltario.ecg.EcgApp
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.UserInfo
import com.daltario.ecg.ui.checking.CheckingMainActivity
import com.daltario.ecg.ui.main.MainActivity
import com.zhouyou.http.subsciber.IProgressDialog

import org.jetbrains.anko.startActivity

class UserInfoSubscriber(
    private val id: String,
    private val token: String,
    private val activity: LoginActivity,
    context: Activity,
    dialog: IProgressDialog
) : RxSubscriber<UserInfo>(context, dialog) {
    override fun onSucc(t: UserInfo) {
        // Each successful login writes false to the "isAgree" key in the default shared
        // preferences.
        sp().putBoolean("isAgree", false)
        CrashReport.setUserId(id)
        // The token from the login reply replaces whatever the profile object carries, so it must
        // be set before EcgApp.logIn stores the object.
        t.token = token
        EcgApp.logIn(t)
        // Only the package name "com.daltario.checking" leads to CheckingMainActivity. Any other
        // package opens MainActivity.
        if (activity.packageName == "com.daltario.checking") {
            activity.startActivity<CheckingMainActivity>()
        } else {
            activity.startActivity<MainActivity>()
        }
        // Finishing the activity keeps the login screen out of the back stack once the main screen
        // has started.
        activity.finish()
    }
}
