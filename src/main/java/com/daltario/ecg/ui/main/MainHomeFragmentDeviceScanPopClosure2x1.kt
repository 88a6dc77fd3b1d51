package com.daltario.ecg.ui.main

import com.daltario.ecg.bean.MyDevice

class MainHomeFragmentDeviceScanPopClosure2x1(private val fragment: MainHomeFragment) : (MyDevice) -> Unit {
    override fun invoke(it: MyDevice) {
        fragment.mDevice = it
        fragment.addDeviceToServer(it.bleAddress.replace(":", "").toUpperCase())
    }
}
