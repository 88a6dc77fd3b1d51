package com.daltario.ecg.ui.main

internal class MainHomeFragmentInitBtnClosure4x1(private val fragment: MainHomeFragment) : () -> Unit {
    override fun invoke() {
        fragment.getCardInfo()
    }

}
