/*
 * Handles the upload reply for a taken photo by passing the returned relativePath to
 * activity.addImage; failures fall to the base RxSubscriber handling.
 */
package com.daltario.ecg.ui.inquiry

import android.app.Activity
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.SavePicData
import com.zhouyou.http.subsciber.IProgressDialog
import net.torberex.library.api.ApiResponse

/**
 * 拍照订阅
 */
class InquiryDetailActivityTakeSuccsClosure(
    private val activity: InquiryDetailActivity,
    context: Activity,
    progressDialog: IProgressDialog
) : RxSubscriber<SavePicData>(context,progressDialog) {
    override fun onSuccFullData(response: ApiResponse<SavePicData>) {
        // Only datas[0] is used, and any further entries are ignored.
        val savePicData = response.datas[0]
        activity.addImage(savePicData.relativePath)
    }
}
