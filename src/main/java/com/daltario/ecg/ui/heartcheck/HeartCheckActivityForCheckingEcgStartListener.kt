package com.daltario.ecg.ui.heartcheck

import com.daltario.ecg.ui.pop.OnCkeckEcgStartListener

class HeartCheckActivityForCheckingInitBtnsClosure2x2x2(private val activity: HeartCheckActivityForChecking) :
    OnCkeckEcgStartListener {
    override fun onStart(flag: Int) {
        activity.startXindian(true, flag)
    }
}
