package com.daltario.ecg.ui.checking

import android.view.View

object CheckingMainActivitySetViewStatusClosure : (View) -> Unit {
    override fun invoke(it: View) {
        CheckingMainActivity.ble.stopScan()
    }
}
