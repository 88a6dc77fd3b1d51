package com.daltario.ecg.ui.main

internal class MainHomeFragmentScanDivecesOnLeScanClosure1x1(private val fragment: MainHomeFragment) : () -> Unit {
    override fun invoke() {
        fragment.ble.stopScan()
    }

}
