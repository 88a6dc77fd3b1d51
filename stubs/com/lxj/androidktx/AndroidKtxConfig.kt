// Stand-in for AndroidKTX (com.lxj.androidktx): the global setup the app calls at start.
package com.lxj.androidktx

import android.content.Context

object AndroidKtxConfig {
    lateinit var context: Context
    var isDebug = true
    var defaultLogTag = "androidktx"
    var sharedPrefName = "_androidktx_"

    fun init(context: Context, isDebug: Boolean = true, defaultLogTag: String = this.defaultLogTag) {
        this.context = context.applicationContext ?: context
        this.isDebug = isDebug
        this.defaultLogTag = defaultLogTag
    }
}
