/*
 * Preference key and default value for the device's WiFi upload protocol version.
 */
package com.daltario.ecg

object Constants {
    //设备WIFI上传协议版本
    const val KEY_WIFI_VER1 = "wifi_ver1"
    const val DEFAULT_WIFI_VER_1 = 1
}
