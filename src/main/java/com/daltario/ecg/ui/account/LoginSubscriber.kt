/*
 * Handles the password login reply. On success it stores the returned user data through
 * EcgApp.logIn, records analytics event "1" and asks the activity to fetch the full user info.
 * Code 1303 shows a specific toast, and other errors use the base handling.
 */
package com.daltario.ecg.ui.account

import android.app.Activity

import com.lxj.androidktx.core.toast
import com.daltario.ecg.EcgApp
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.LoginData
import com.daltario.ecg.bean.UserInfo
import com.daltario.ecg.utils.UmengUtils
import com.zhouyou.http.subsciber.IProgressDialog

class LoginSubscriber(
    private val activity: LoginActivity,
    context: Activity,
    dialog: IProgressDialog
) : RxSubscriber<LoginData>(context, dialog) {
    override fun onSucc(t: LoginData) {
        // This stored UserInfo is provisional, because the user info fetch later stores its own
        // object.
        EcgApp.logIn(
            UserInfo(
                id = t.id,
                token = t.token,
                roleType = t.roleType,
                drugstore_id = t.drugstore_id
            )
        )
        UmengUtils.onEvent(activity, "1")
        activity.getUserInfo(t.customerInfo_id, t.token)
    }

    override fun onFail(code: Int, msg: String) {
        // Code 1303 shows only this fixed toast and skips the base onFail message.
        if (code == 1303) {
            activity.toast("账号或密码错误")
        } else {
            super.onFail(code, msg)
        }
    }
}
