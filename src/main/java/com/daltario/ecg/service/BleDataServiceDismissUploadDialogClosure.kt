/*
 * Dismisses the shared loading dialog if it is showing, then clears the reference.
 */
package com.daltario.ecg.service

import java.util.concurrent.atomic.AtomicReference
import net.torberex.library.base.widgets.loading.LoadingDialog

internal class BleDataServiceDismissUploadDialogClosure(private val loading: AtomicReference<LoadingDialog?>) : () -> Unit {
    override fun invoke() {
        try {
            loading.get()?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        } catch (e: Exception) {

        } finally {
            // Runs even when dismiss throws, so no stale dialog stays referenced.
            loading.set(null)
        }
    }
}
