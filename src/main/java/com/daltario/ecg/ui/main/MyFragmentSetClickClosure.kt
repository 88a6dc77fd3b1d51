/*
 * Click listener that runs the supplied action and ignores the clicked view.
 */
package com.daltario.ecg.ui.main

import android.view.View

internal class MyFragmentSetClickClosure(val action: () -> Unit) : (View) -> Unit {
    override fun invoke(it: View) {
        action()
    }
}
