/*
 * When invoked as a no-argument function, calls Apis.delFile with the stored mac and fileName,
 * subscribed and bound to the fragment's lifecycle.
 */
package com.daltario.ecg.ui.main

import com.daltario.ecg.api.Apis
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle

class MainHomeFragmentDelFileClosure(
    private val mac: String,
    private val fileName: String,
    private val fragment: MainHomeFragment
) :
    () -> Unit {
    override fun invoke() {
        Apis.delFile(mac,fileName)
            .bindToLifecycle(fragment)
            .subscribe()
    }

}
