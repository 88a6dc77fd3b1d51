package com.daltario.ecg.ui.main

class MainHomeFragmentInitBtnClosure1x1(private val fragment: MainHomeFragment, private val action:()->Unit) :()->Unit {
    override fun invoke() =fragment.checkUserInfo(action)

}
