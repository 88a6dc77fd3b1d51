/*
 * Handles a successful delete request by removing the row at the captured position from the
 * fragment's adapter. It then sends the device a delete command built from the same file name.
 */
package com.daltario.ecg.ui.heartcheck

import android.content.Context
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.cmd.BleDataUtils
import com.zhouyou.http.subsciber.IProgressDialog

internal class DataMgrDelFileSubscriber(
    private val fragment: DataMgrFragment,
    private val position: Int,
    private val name: String,
    context: Context,
    dialog: IProgressDialog
) : RxSubscriber<String>(context, dialog) {

    override fun onSucc(t: String) {
        fragment.adapter.remove(position)
        val reqCmd = BleDataUtils.delTF(name)
        fragment.writeCmd(reqCmd)
    }
}
