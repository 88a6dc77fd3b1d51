package com.daltario.ecg.ui.main

object MainHomeFragmentAdapterClosure2 : () -> DoctorAdapter {
    override fun invoke() = DoctorAdapter()
}
