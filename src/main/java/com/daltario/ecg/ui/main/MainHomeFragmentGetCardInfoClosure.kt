/*
 * Routes on the card info. A non-null card whose isVIP is anything other than "0" logs an Umeng
 * event and opens MyDoctorActivity, while a null card or an isVIP of "0" shows the not-VIP dialog
 * instead.
 */
package com.daltario.ecg.ui.main

import androidx.fragment.app.FragmentActivity

import com.daltario.ecg.api.CardType
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.ui.home.MyDoctorActivity
import com.daltario.ecg.utils.UmengUtils

import org.jetbrains.anko.startActivity

class MainHomeFragmentGetCardInfoClosure(private val fragment: MainHomeFragment, activity: FragmentActivity) :
    RxSubscriber<CardType?>(activity) {
    override fun onSucc(t: CardType?) {
        if (t != null && t.isVIP != "0") {
            UmengUtils.onEvent(fragment.requireContext(), "3")
            fragment.requireActivity().startActivity<MyDoctorActivity>()
        } else {
            fragment.showNotVipDialog()
        }
    }
}
