/*
 * Records the chosen device on the fragment, then registers its address with colons stripped and
 * letters uppercased, so aa:bb becomes AABB.
 */
package com.daltario.ecg.ui.main

import com.daltario.ecg.bean.MyDevice

class MainHomeFragmentBindDeviceClosure(private val fragment: MainHomeFragment) : (MyDevice) -> Unit {
    override fun invoke(it: MyDevice) {
        fragment.mDevice = it
        fragment.addDeviceToServer(it.bleAddress.replace(":", "").toUpperCase())
    }
}
