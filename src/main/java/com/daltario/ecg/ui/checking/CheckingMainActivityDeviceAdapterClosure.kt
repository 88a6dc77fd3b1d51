/*
 * Returns a new CheckingDeviceAdapter on every call, so it can serve as a factory function.
 */
package com.daltario.ecg.ui.checking

object CheckingMainActivityDeviceAdapterClosure : () -> CheckingDeviceAdapter {
    override fun invoke() = CheckingDeviceAdapter()
}
