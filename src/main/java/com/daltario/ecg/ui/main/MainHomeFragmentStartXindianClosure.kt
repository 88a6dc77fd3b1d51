/*
 * Handles the server reply to a start request. On success it starts card storage on the device
 * inside the fragment's lifecycle scope. Only when that returns 0 does it write the start command,
 * ask for a socket to open and post a start event. Flag 3 posts a StaticEcgStartEvent whose last
 * argument comes from a card-type lookup, and other flags post a NormalEcgStartEvent with true.
 */
package com.daltario.ecg.ui.main

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.lxj.androidktx.core.toast
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.CardType
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.cmd.BleApis
import com.daltario.ecg.cmd.BleDataUtils
import com.daltario.ecg.event.OpenSocket
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import com.zhouyou.http.subsciber.IProgressDialog
import kotlinx.coroutines.launch
import net.torberex.library.api.ApiResponse
import org.greenrobot.eventbus.EventBus

class MainHomeFragmentStartXindianClosure(private val fragment: MainHomeFragment, private val flag: Int,
                                          context: Context,
                                          dialog: IProgressDialog) : RxSubscriber<String>(context, dialog) {

    override fun onSuccFullData(t: ApiResponse<String>) {
        // A reply that is not OK does nothing here and shows no message.
        if (t.isOk()) {
            fragment.lifecycleScope.launch {
                // A null name is sent to the device as an empty string.
                val name = fragment.getName() ?: ""
                val sex = fragment.getSex()
                val age = fragment.age.toByte()
                val result = BleApis.startCK(MainHomeFragment.fileName, name, sex, age)
                // Any result other than 0 skips the start command and events and shows a toast
                // instead.
                if (result == 0) {
                    fragment.writeCmd(BleDataUtils.startXinDian())
                    EventBus.getDefault().post(OpenSocket(true))
                    if (flag == 3) {
                        //查询用户信息，判断是否为VIP用户
                        Apis.getCardType().bindToLifecycle(fragment).subscribe(object : RxSubscriber<CardType?>(fragment.requireActivity()) {
                            override fun onSucc(t: CardType?) {
                                // A null card type or an isVIP of "0" gives false, and any other
                                // value gives true.
                                if (t == null || t.isVIP == "0") {
                                    EventBus.getDefault().post(StaticEcgStartEvent(MainHomeFragment.fileName, name, sex, fragment.age.toByte(), false))
                                } else {
                                    EventBus.getDefault().post(StaticEcgStartEvent(MainHomeFragment.fileName, name, sex, fragment.age.toByte(), true))
                                }
                            }
                        })
                    } else {
                        EventBus.getDefault().post(NormalEcgStartEvent(MainHomeFragment.fileName, name, sex, fragment.age.toByte(), true))
                    }
                } else {
                    fragment.toast("开始存卡失败!")
                }
            }
        }
    }
}
