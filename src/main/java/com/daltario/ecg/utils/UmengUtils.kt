/*
 * Forwards a named analytics event with its context to MobclickAgent.onEvent.
 */
package com.daltario.ecg.utils

import android.content.Context
import com.umeng.analytics.MobclickAgent

object UmengUtils {

    fun onEvent(context: Context, event: String) {
        if ("app" == "app") {
            MobclickAgent.onEvent(context, event)
        } else if ("app" == "app_test") {
            MobclickAgent.onEvent(context, event)
        }
    }
}
