/*
 * Decodes a code from the image at path and hands the result to the UI thread; on an exception it
 * only prints the trace and posts nothing.
 */
package com.daltario.ecg.ui.main

import com.king.zxing.util.CodeUtils

internal class MyFragmentParsePhotoClosure(private val path: String, private val fragment: MyFragment) :
    () -> Unit {
    override fun invoke() {
        try {
            val result = CodeUtils.parseCode(path)
            fragment.requireActivity().runOnUiThread(ParsePhotoResultRunnable(result, fragment))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
