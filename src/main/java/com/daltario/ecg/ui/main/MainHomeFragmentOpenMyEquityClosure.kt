/*
 * Logs analytics event "14" before opening the equity list screen from the fragment's host
 * activity; the fragment must be attached.
 */
package com.daltario.ecg.ui.main

import com.daltario.ecg.ui.home.MyEquityListActivity
import com.daltario.ecg.utils.UmengUtils
import org.jetbrains.anko.startActivity

internal class MainHomeFragmentOpenMyEquityClosure(private val fragment: MainHomeFragment) : () -> Unit {
    override fun invoke() {
        UmengUtils.onEvent(fragment.requireContext(), "14")
        fragment.requireActivity().startActivity<MyEquityListActivity>()
    }

}
