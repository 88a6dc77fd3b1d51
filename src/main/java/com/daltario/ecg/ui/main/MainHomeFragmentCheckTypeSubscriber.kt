/*
 * Handles a check-type reply for one device address: a static check goes to the fragment to stop
 * and delete it, otherwise the shared start flag is posted and the start command is written.
 */
package com.daltario.ecg.ui.main

import androidx.fragment.app.FragmentActivity
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.CheckTypeData
import com.daltario.ecg.cmd.BleDataUtils
import com.daltario.ecg.service.BleDataService

class MainHomeFragmentCheckTypeSubscriber(private val fragment: MainHomeFragment, private val mac: String,
                                           activity: FragmentActivity) : RxSubscriber<CheckTypeData>(activity) {

    override fun onSucc(t: CheckTypeData) {
        // Only the exact string "1" counts as static; any other value starts the check.
        if (t.is_static == "1") {
            fragment.stopAndDeleteStaticCheck(mac, t.devfilename)
        } else {
            BleDataService.isStartCk.postValue(true)
            fragment.writeCmd(BleDataUtils.startXinDian())
        }
    }

    /**
     * A failed request still starts the check, the same as the non-static path.
     */
    override fun onFail(code: Int, msg: String) {
        super.onFail(code, msg)
        BleDataService.isStartCk.postValue(true)
        fragment.writeCmd(BleDataUtils.startXinDian())
    }

}
