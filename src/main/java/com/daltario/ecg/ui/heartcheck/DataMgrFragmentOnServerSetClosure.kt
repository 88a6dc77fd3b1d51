/*
 * Reacts to a successful String response by building a wifi update command from the fragment's mac
 * and handing it to the fragment's writeCmd; errors get only the base RxSubscriber handling.
 */
package com.daltario.ecg.ui.heartcheck

import android.content.Context

import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.cmd.BleDataUtils
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.subsciber.IProgressDialog

class DataMgrFragmentOnServerSetClosure(dataMgrFragment: DataMgrFragment, context: Context, rxDialog: IProgressDialog) : RxSubscriber<String>(context, rxDialog) {
    private val mDataMgrFragment:DataMgrFragment
    init {
        mDataMgrFragment=dataMgrFragment
    }

    override fun onSucc(t:  String) {
        // The command is sent only after the server call succeeds.
        val updateCmdWifi = BleDataUtils.addWifiUpdate(mDataMgrFragment.mac)
        mDataMgrFragment.writeCmd(updateCmdWifi)
    }

    override fun onError(e: ApiException) {
        super.onError(e)
    }
}
