package com.daltario.ecg.ui.checking

import com.daltario.ecg.EcgApp

object CheckingMainActivityInitViewClosure5x1 : () -> Unit {
    override fun invoke() {
        EcgApp.logOut()
    }
}
