/*
 * A no-argument callback that stops the fragment's BLE scan.
 */
package com.daltario.ecg.ui.main

internal class MainHomeFragmentStopScanClosure(private val fragment: MainHomeFragment) : () -> Unit {
    override fun invoke() {
        fragment.ble.stopScan()
    }

}
