/*
 * Click handler that ignores its view and posts an OpenKefuEvent on the default EventBus.
 */
package com.daltario.ecg.ui.main

import android.view.View
import com.daltario.ecg.event.OpenKefuEvent
import org.greenrobot.eventbus.EventBus

internal object MainHomeFragmentOpenKefuClosure : (View) -> Unit {
    override fun invoke(it: View) {
        EventBus.getDefault().post(OpenKefuEvent())
    }

}
