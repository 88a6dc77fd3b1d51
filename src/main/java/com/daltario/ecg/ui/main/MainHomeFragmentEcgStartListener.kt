/*
 * Stores the chosen start mode in the fragment's shared companion flag, starts the check, then
 * logs event "11" for flag 3 and "12" otherwise.
 */
package com.daltario.ecg.ui.main

import com.daltario.ecg.ui.pop.OnEcgStartListener
import com.daltario.ecg.utils.UmengUtils

class MainHomeFragmentEcgStartListener(private val fragment: MainHomeFragment) : OnEcgStartListener {
    override fun onStart(flag: Int) {
        MainHomeFragment.mFlag = flag
        fragment.startXindian(true, flag)
        UmengUtils.onEvent(fragment.requireContext(), if (flag == 3) "11" else "12")
    }

}
