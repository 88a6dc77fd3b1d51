/*
 * Provider that returns the Ble instance held by EcgApp each time it is invoked.
 */
package com.daltario.ecg.ui.main

import cn.com.heaton.blelibrary.ble.Ble

import com.daltario.ecg.EcgApp
import com.daltario.ecg.bean.MyDevice

object MainHomeFragmentBleClosure : () -> Ble<MyDevice> {
    override fun invoke() = EcgApp.ble
}
