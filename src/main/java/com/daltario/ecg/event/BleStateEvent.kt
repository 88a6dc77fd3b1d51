package com.daltario.ecg.event

/** 手机蓝牙状态：1 打开，0 关闭 */
class BleStateEvent(val state: Int)
