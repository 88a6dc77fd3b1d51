/*
 * Factory that creates a new DoctorAdapter each time it is invoked.
 */
package com.daltario.ecg.ui.main

object MainHomeFragmentDoctorAdapterClosure : () -> DoctorAdapter {
    override fun invoke() = DoctorAdapter()
}
