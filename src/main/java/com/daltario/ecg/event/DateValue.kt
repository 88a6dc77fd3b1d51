/*
 * Device clock reading; state is the byte widened with its sign, so 0xFF gives -1.
 */
package com.daltario.ecg.event

/** 设备时钟：state 0 正常 */
class DateValue(state: Byte, val y: Int, val mm: Byte, val d: Byte, val h: Byte, val m: Byte, val s: Byte) {
    val state = state.toInt()
}
