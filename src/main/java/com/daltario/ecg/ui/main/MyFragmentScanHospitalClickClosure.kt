/*
 * Wraps a no-argument action as a click listener; the view argument is unused.
 */
package com.daltario.ecg.ui.main

import android.view.View

internal class MyFragmentScanHospitalClickClosure(val action: () -> Unit) : (View) -> Unit {
    override fun invoke(it: View) {
        action()
    }
}
