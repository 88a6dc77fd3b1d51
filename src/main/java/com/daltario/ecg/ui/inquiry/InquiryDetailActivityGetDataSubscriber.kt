/*
 * Loads the inquiry detail for InquiryDetailActivity, switching its stateLayout between content,
 * empty and error views and passing the whole ApiResponse to convertData on success.
 */
package com.daltario.ecg.ui.inquiry

import android.app.Activity
import com.daltario.ecg.api.InquiryDetailData
import com.daltario.ecg.api.RxSubscriber
import net.torberex.library.api.ApiResponse

/**
 * 获取详情的订阅器
 */
class InquiryDetailActivityGetDataSubscriber(
    private val activity: InquiryDetailActivity,
    ctx: Activity
) : RxSubscriber<InquiryDetailData>(
    ctx
) {
    override fun onSuccFullData(response: ApiResponse<InquiryDetailData>) {
        activity.stateLayout.showContent()
        activity.convertData(response)
    }

    override fun onFail(status: Int, msg: String) {
        // Status 1303 means no data, so only the empty view is shown and the base failure handling
        // is skipped; any other status goes to super first and then shows the error view.
        if (status == 1303) {//暂无数据
            activity.stateLayout.showEmpty()
        } else {
            super.onFail(status, msg)
            activity.stateLayout.showError()
        }
    }
}
