/*
 * Subscriber for the organisation-user save request; on success it only closes the owning
 * UserInfoActivity and ignores the response string.
 */
package com.daltario.ecg.ui.account

import android.app.Activity
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class UserInfoActivitySaveOrganUserSubscriber(private val owner: UserInfoActivity, context: Activity, dialog: IProgressDialog) :
    RxSubscriber<String>(context, dialog) {
    override fun onSucc(t: String) {
        owner.finish()
    }
}
