/*
 * Upload result from the device; the byte is widened with its sign, so only 0x00 to 0x7F stay
 * non-negative.
 */
package com.daltario.ecg.event

/** 设备wifi上传文件的结果：0 开始上传 */
class WifiUpdateState(state: Byte) {
    val state = state.toInt()
}
