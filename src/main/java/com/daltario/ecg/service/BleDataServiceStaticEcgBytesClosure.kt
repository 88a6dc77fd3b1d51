/*
 * Stops StaticEcgUtil inside a coroutine and stores the returned bytes in the shared reference,
 * logging before and after.
 */
package com.daltario.ecg.service

import com.blankj.utilcode.util.LogUtils
import com.daltario.ecg.ui.main.StaticEcgUtil
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class BleDataServiceStaticEcgBytesClosure(private val result: AtomicReference<ByteArray?>) :
        suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LogUtils.d("静态心电-----处理数据")
        result.set(StaticEcgUtil.stop())
        LogUtils.d("静态心电-----处理数据---完成")
    }
}
