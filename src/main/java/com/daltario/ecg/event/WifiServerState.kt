/*
 * Server-setting result from the device; the byte is widened with its sign, so 0xFF reads as -1.
 */
package com.daltario.ecg.event

/** 设备设置上传服务器的结果：0 成功 */
class WifiServerState(state: Byte) {
    val state = state.toInt()
}
