/*
 * A no-argument callback that makes the fragment fetch card info.
 */
package com.daltario.ecg.ui.main

internal class MainHomeFragmentMyDoctorClosure(private val fragment: MainHomeFragment) : () -> Unit {
    override fun invoke() {
        fragment.getCardInfo()
    }

}
