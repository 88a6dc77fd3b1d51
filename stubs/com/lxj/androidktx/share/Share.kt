// Stand-in for AndroidKTX's share helper (com.lxj.androidktx.share). Opening a WeChat mini program
// needs the WeChat SDK and a partner sign-in, which this build has not: the request is only logged.
package com.lxj.androidktx.share

import android.app.Activity
import android.util.Log

object Share {
    fun openMiniProgram(activity: Activity, appId: String?, originalId: String?, path: String?) {
        Log.i("Share", "WeChat mini program not available: $appId $originalId $path")
    }
}
