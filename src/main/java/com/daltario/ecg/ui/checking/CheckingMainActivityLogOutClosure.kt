/*
 * Logs the user out through EcgApp.logOut each time it is invoked.
 */
package com.daltario.ecg.ui.checking

import com.daltario.ecg.EcgApp

object CheckingMainActivityLogOutClosure : () -> Unit {
    override fun invoke() {
        EcgApp.logOut()
    }
}
