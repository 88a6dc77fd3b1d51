/*
 * Single-method callback whose onStart receives an integer flag from its caller.
 */
package com.daltario.ecg.ui.pop

interface OnEcgStartListener {
    fun onStart(flag:Int)
}
