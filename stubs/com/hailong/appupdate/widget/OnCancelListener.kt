// Stand-in for AppUpdate (com.hailong.appupdate.widget.OnCancelListener): the user declined the update.
package com.hailong.appupdate.widget

fun interface OnCancelListener {
    fun onCancel()
}
