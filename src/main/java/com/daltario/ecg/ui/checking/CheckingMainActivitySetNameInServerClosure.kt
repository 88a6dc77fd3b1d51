package com.daltario.ecg.ui.checking

import com.daltario.ecg.api.RxSubscriber

/**
 * Holds the activity for as long as this subscriber lives.
 */
class CheckingMainActivitySetNameInServerClosure(
    private val activity: CheckingMainActivity
) : RxSubscriber<String>(activity) {

    // Reload the names from the server after a rename
    override fun onSucc(data: String) {
        activity.getDevicesName()
    }
}
