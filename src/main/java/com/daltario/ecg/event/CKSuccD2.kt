package com.daltario.ecg.event

/** 设备存库结果：0 成功 */
class CKSuccD2(code: Byte) {
    val code = code.toInt()
}
