/*
 * Single-method callback with no arguments, invoked through onDelete by its caller.
 */
package com.daltario.ecg.ui.pop

interface OnDeleteUserListener {
    fun onDelete()
}
