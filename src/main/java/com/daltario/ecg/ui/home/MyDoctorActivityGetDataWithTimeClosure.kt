/*
 * Checks for new consultation data. If records come back while the list is already filled, it
 * resets to page one and reloads through getData; otherwise it only updates the patient-phone
 * visibility.
 */
package com.daltario.ecg.ui.home

import com.daltario.ecg.api.ExpertDetailData
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.exception.ApiException
import net.torberex.library.api.ApiResponse

class MyDoctorActivityGetDataWithTimeClosure(  private val activity: MyDoctorActivity): RxSubscriber<ExpertDetailData>(activity) {

    override fun onSuccFullData(t: ApiResponse<ExpertDetailData>) {
        if(t.datas.isNotEmpty() && activity.adapter.data.isNotEmpty()){
            activity.page =1
            activity.getData()
        }else{
            t.data.noticeNum ?.let { activity.isVisiblePatientPhone(it) }
        }
    }

    /**
     * Failures and errors are ignored here, leaving the screen unchanged.
     */
    override fun onFail(code: Int, msg: String) {
    }

    override fun onError(e: ApiException) {
    }

}
