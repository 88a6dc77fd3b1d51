// Stand-in for AndroidKTX (com.lxj.androidktx.util.NetworkUtils): phone Wi-Fi state via WifiManager.
package com.lxj.androidktx.util

import android.content.Context
import android.net.wifi.WifiManager
import com.lxj.androidktx.AndroidKtxConfig

object NetworkUtils {
    private val wifi get() = AndroidKtxConfig.context.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun getWifiEnabled() = wifi.isWifiEnabled

    fun setWifiEnabled(enabled: Boolean) {
        wifi.isWifiEnabled = enabled
    }
}
