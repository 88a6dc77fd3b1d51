/*
 * Delegates straight to the fragment's doUpdate and adds no checks of its own.
 */
package com.daltario.ecg.ui.heartcheck

internal suspend fun DataMgrFragment.onActivityResultUpdate() {
    doUpdate()
}
