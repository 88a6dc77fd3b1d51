/*
 * Subscriber for a profile save request: on success it copies the submitted name, gender and
 * birthday onto the logged-in user held by EcgApp, writes that user back and closes the owning
 * UserInfoActivity.
 */
package com.daltario.ecg.ui.account

import android.app.Activity
import com.daltario.ecg.EcgApp
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class UserInfoActivityDoSaveClosure(private val name:String,
                                    private val gender:String,
                                    private val birthday:String,
                                    private val owner: UserInfoActivity,
                                    context: Activity,
                                    dialog: IProgressDialog) : RxSubscriber<String>(context, dialog) {
    override fun onSucc(t: String) {
        //更新并存储
        val user=EcgApp.userInfo
        user?.name=name
        user?.gender=gender
        user?.birthday=birthday
        EcgApp.userInfo=user
        owner.finish()
    }
}
