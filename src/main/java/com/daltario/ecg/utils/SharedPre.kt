/*
 * Reads an Int preference through sp(), returning def when the key is absent.
 */
package com.daltario.ecg.utils

import com.lxj.androidktx.core.sp

object SharedPre {

    fun getInt(key: String, def: Int) = sp().getInt(key, def)
}
