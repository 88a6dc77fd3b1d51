/*
 * Holds the recorder's BLE service and characteristic UUIDs, and makes random 8-character names.
 */
package com.daltario.ecg.utils

import java.util.UUID

object UUID8 {
    /** 心电设备的蓝牙服务、写、通知特征 */
    val UUID_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    val UUID_WRITE_CHA: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    val UUID_NOTIFY_CHA: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

    private val chars = ('a'..'z') + ('0'..'9') + ('A'..'Z')

    /** 8 位短 UUID（设备文件名） */
    fun generateShortUuid(): String {
        val uuid = UUID.randomUUID().toString().replace("-", "")
        // Each of the 8 hex groups picks one character, for example 00ff = 255 picks chars[255 %
        // 62] = 'h'.
        return (0 until 8).map { chars[uuid.substring(it * 4, it * 4 + 4).toInt(16) % chars.size] }.joinToString("")
    }
}
