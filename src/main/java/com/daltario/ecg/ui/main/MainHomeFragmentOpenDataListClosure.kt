/*
 * Logs analytics event "5", then opens the data list screen from the fragment's host activity;
 * this throws if the fragment is not attached.
 */
package com.daltario.ecg.ui.main

import com.daltario.ecg.ui.heartcheck.data.DataListActivity
import com.daltario.ecg.utils.UmengUtils
import org.jetbrains.anko.startActivity

internal class MainHomeFragmentOpenDataListClosure(private val fragment: MainHomeFragment) : () -> Unit {
    override fun invoke() {
        UmengUtils.onEvent(fragment.requireContext(), "5")
        fragment.requireActivity().startActivity<DataListActivity>()
    }

}
