/*
 * Calls showFinishTimes on MyDoctorActivity when no card info comes back or its isVIP is "0"; any
 * other value does nothing.
 */
package com.daltario.ecg.ui.home

import com.daltario.ecg.api.CardType
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog

class MyDoctorActivityGetCardInfoClosure(private val activity: MyDoctorActivity,dialog: IProgressDialog) : RxSubscriber<CardType?>(activity, dialog) {

    override fun onSucc(t: CardType?) {
        if (t == null || t.isVIP == "0"){
            activity.showFinishTimes()
        }
    }
}
