/*
 * Handles a successful send on MyDoctorActivity by clearing the text input, reloading the message
 * list and showing a toast.
 */
package com.daltario.ecg.ui.home

import android.app.Activity
import android.widget.EditText
import com.lxj.androidktx.core.toast
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class MyDoctorActivityAddContentClosure(private val activity: MyDoctorActivity,context: Activity,dialog: IProgressDialog) : RxSubscriber<String>(context, dialog) {

    override fun onSucc(t: String) {
        activity.findViewById<EditText>(R.id.mContentEt).setText("")
        // The page must be reset before getData is called, so the reload starts from the first
        // page.
        activity.page = 1
        activity.getData()
        activity.toast("发送成功")
    }
}
