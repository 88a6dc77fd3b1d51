package com.daltario.ecg.ui.checking

object CheckingMainActivityAdapterClosure2 : () -> CheckingDeviceAdapter {
    override fun invoke() = CheckingDeviceAdapter()
}
