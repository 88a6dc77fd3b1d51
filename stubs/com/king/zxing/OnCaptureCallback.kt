// Stand-in for zxing-lite 1.x (com.king.zxing): result callback; return true to handle the result yourself.
package com.king.zxing

interface OnCaptureCallback {
    fun onResultCallback(result: String): Boolean
}
