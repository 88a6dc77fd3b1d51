/*
 * Handles the reply to a string-returning request made with a phone number and SMS code. On
 * success it opens SetPswActivity in registration mode. On error code 1007 it falls back to a code
 * login whose result signs the user in and hands off to the activity.
 */
package com.daltario.ecg.ui.account

import android.app.Activity

import com.daltario.ecg.EcgApp
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.LoginData
import com.daltario.ecg.bean.UserInfo
import com.daltario.ecg.utils.UmengUtils
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import com.zhouyou.http.subsciber.IProgressDialog

import net.torberex.library.base.ui.getLoading

import org.jetbrains.anko.startActivity

class DoLoginSubscriber(
    private val activity: LoginActivity,
    private val phone: String,
    private val vcode: String,
    context: Activity,
    dialog: IProgressDialog
) : RxSubscriber<String>(context, dialog) {

    override fun onSucc(t: String) {
        // The "isReg" flag and the same phone and code used for the request are passed as extras
        // for SetPswActivity to read.
        activity.startActivity<SetPswActivity>(
            "isReg" to true,
            "phone" to phone,
            "code" to vcode
        )
    }

    override fun onFail(code: Int, msg: String) {
        if (code == 1007) {
            // The fallback login is bound to the activity lifecycle, so leaving the activity
            // disposes the request. It also shows its own loading dialog, separate from this
            // subscriber's dialog.
            Apis.loginByCode(phone, vcode)
                .bindToLifecycle(activity)
                .subscribe(object : RxSubscriber<LoginData>(context, activity.getLoading("正在登录")) {
                    override fun onSucc(t: LoginData) {
                        // Only id and token are stored here, while LoginSubscriber also stores
                        // roleType and drugstore_id.
                        EcgApp.logIn(
                            UserInfo(
                                id = t.id,
                                token = t.token
                            )
                        )
                        UmengUtils.onEvent(activity, "2")
                        // The rest of the login continues from activity.getUserInfo, as on the
                        // password path, but after analytics event "2" instead of "1".
                        activity.getUserInfo(t.customerInfo_id, t.token)
                    }
                })
        } else {
            // Every code other than 1007 keeps the base subscriber's failure handling.
            super.onFail(code, msg)
        }
    }
}
