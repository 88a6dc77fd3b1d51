/*
 * Click handler that stops the scan on CheckingMainActivity.ble and ignores the clicked view.
 */
package com.daltario.ecg.ui.checking

import android.view.View

object CheckingMainActivitySetViewStatusClosure : (View) -> Unit {
    override fun invoke(view: View) {
        CheckingMainActivity.ble.stopScan()
    }
}
