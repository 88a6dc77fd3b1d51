/*
 * Stores the check-type response's diffTime on the service. On failure, it posts the existing
 * diffTime with a false flag through EventBus.
 */
package com.daltario.ecg.service

import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.CheckTypeData
import com.daltario.ecg.bean.CheckTypeDiffTime
import org.greenrobot.eventbus.EventBus

class BleDataServiceGetDiffTimeClosure internal constructor(private val service: BleDataService) :
        RxSubscriber<CheckTypeData>(service) {
    override fun onSucc(t: CheckTypeData) {
        service.diffTime = t.diffTime
    }

    override fun onFail(code: Int, msg: String) {
        EventBus.getDefault().post(CheckTypeDiffTime(service.diffTime, false))
    }
}
