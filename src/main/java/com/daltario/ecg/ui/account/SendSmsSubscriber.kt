/*
 * Handles the reply to a request for an SMS verification code on the login screen. On success it
 * confirms with a toast and keeps the returned code on the activity. On failure it resets the send
 * button's countdown.
 */
package com.daltario.ecg.ui.account

import android.app.Activity

import com.lxj.androidktx.core.toast
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.SendSmsData
import com.zhouyou.http.subsciber.IProgressDialog

import net.torberex.library.base.widgets.VerifyButton

class SendSmsSubscriber(
    private val activity: LoginActivity,
    context: Activity,
    dialog: IProgressDialog
) : RxSubscriber<SendSmsData>(context, dialog) {
    override fun onSucc(t: SendSmsData) {
        activity.toast("验证码已发送")
        // The returned value is kept in activity.smsCode for LoginActivity to use.
        activity.smsCode = t.sms
    }

    override fun onFail(code: Int, msg: String) {
        super.onFail(code, msg)
        // The reset runs after the base failure handling, so the button leaves its counting state
        // once the send has failed.
        activity.findViewById<VerifyButton>(R.id.mVcodeBySmsBtn).resetCounter()
    }
}
