/*
 * Handles the server response that gates starting an ECG recording. On an OK response it launches
 * a coroutine in the activity's lifecycle scope. That coroutine tells the device to record under
 * HeartCheckActivity.fileName with the user's name, sex and age, sends the start command, and
 * posts an EventBus event. With flag 3 it first fetches the card type, which decides whether the
 * static recording is marked as VIP; other flags post a normal start event.
 */
package com.daltario.ecg.ui.heartcheck

import androidx.lifecycle.lifecycleScope
import com.daltario.ecg.EcgApp
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.CardType
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.cmd.BleApis
import com.daltario.ecg.cmd.BleDataUtils
import com.daltario.ecg.ui.main.MainHomeFragment
import com.daltario.ecg.ui.main.NormalEcgStartEvent
import com.daltario.ecg.ui.main.StaticEcgStartEvent
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import com.zhouyou.http.subsciber.IProgressDialog
import kotlinx.coroutines.launch
import net.torberex.library.api.ApiResponse
import org.greenrobot.eventbus.EventBus

class HeartCheckActivityStartXindianClosure(private val activity: HeartCheckActivity, private val flag: Int, loadingDialog: IProgressDialog) : RxSubscriber<String>(activity, loadingDialog) {
    override fun onSuccFullData(t: ApiResponse<String>) {
        if (t.isOk()) {
            activity.lifecycleScope.launch {
                // Throws if no user info or name is loaded.
                val name = EcgApp.userInfo?.name!!
                // Gender "2" maps to 0; any other value, including a missing one, maps to 1.
                val sex: Byte = if (EcgApp.userInfo?.gender != "2") 1 else 0
                // Age is truncated to a byte, so values above 127 wrap; for example, 130 becomes
                // -126. Only a result of 0 continues, and any other result ends without sending or
                // posting anything.
                val startState = BleApis.startCK(HeartCheckActivity.fileName, name, sex, activity.age.toByte())
                if (startState == 0) {
                    val bs = BleDataUtils.startXinDian()
                    activity.writeCmd(bs)
                    if (flag == 3) {
                        Apis.getCardType().bindToLifecycle(activity)
                                .subscribe(object : RxSubscriber<CardType?>(activity) {
                                    override fun onSucc(t: CardType?) {
                                        when {
                                            // Any isVIP value other than "0" counts as VIP, while
                                            // a null card type does not.
                                            t != null && t.isVIP != "0" -> {//高级会员功能
                                                EventBus.getDefault().post(StaticEcgStartEvent(HeartCheckActivity.fileName, name, sex, activity.age.toByte(), true))
                                            }
                                            else -> {
                                                EventBus.getDefault().post(StaticEcgStartEvent(HeartCheckActivity.fileName, name, sex, activity.age.toByte(), false))
                                            }
                                        }
                                    }
                                })
                    } else {
                        // The normal start event carries MainHomeFragment.fileName, not the
                        // HeartCheckActivity file name passed to startCK.
                        EventBus.getDefault().post(NormalEcgStartEvent(MainHomeFragment.fileName, name, sex, activity.age.toByte(), true))
                    }
                }
            }
        }
    }
}
