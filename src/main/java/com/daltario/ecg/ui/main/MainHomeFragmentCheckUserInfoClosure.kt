/*
 * Wraps an action so that invoking it runs fragment.checkUserInfo(action).
 */
package com.daltario.ecg.ui.main

class MainHomeFragmentCheckUserInfoClosure(private val fragment: MainHomeFragment, private val action:()->Unit) :()->Unit {
    override fun invoke() =fragment.checkUserInfo(action)

}
