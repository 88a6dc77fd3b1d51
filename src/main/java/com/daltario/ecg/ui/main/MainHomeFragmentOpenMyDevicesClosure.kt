/*
 * Opens the my-devices screen from the fragment's host activity, with no analytics event logged.
 */
package com.daltario.ecg.ui.main

import com.daltario.ecg.ui.home.MyDevicesActivity
import org.jetbrains.anko.startActivity

internal class MainHomeFragmentOpenMyDevicesClosure(private val fragment: MainHomeFragment) : () -> Unit {
    override fun invoke() = fragment.requireActivity().startActivity<MyDevicesActivity>()

}
