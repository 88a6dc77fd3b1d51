/*
 * Handles the check-type response for one device. When is_static is "1", it stops the check with
 * the returned file name. Otherwise it stores the file name and diffTime, marks the check started,
 * sends the start command, opens the socket and restarts the timer.
 */
package com.daltario.ecg.service

import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.CheckTypeData
import com.daltario.ecg.cmd.BleDataUtils
import com.daltario.ecg.event.OpenSocket

class BleDataServiceInitDeviceSubscriber internal constructor(private val service: BleDataService,private val mac:String) :
        RxSubscriber<CheckTypeData>(service) {
    override fun onSucc(t: CheckTypeData) {
        if (t.is_static == "1") {
            service.stopCheck(mac,t.devfilename)
        } else {
            service.fileName=t.devfilename
            service.diffTime=t.diffTime
            BleDataService.isStartCk.postValue(true)
            service.writeCmd(BleDataUtils.startXinDian())
            service.openSocket(OpenSocket(true))
            BleDataService.stopTimer()
            service.startTimer()
        }
    }

    /**
     * Failure still starts the check, but without a file name, socket or timer.
     */
    override fun onFail(code: Int, msg: String) {
        super.onFail(code, msg)
        BleDataService.isStartCk.postValue(true)
        service.writeCmd(BleDataUtils.startXinDian())
    }
}
