/*
 * Handles the image upload reply by joining the returned relative paths into one comma-separated
 * string. It stores that string in activity.imgs and then calls doCreate, so the inquiry is
 * submitted with those images.
 */
package com.daltario.ecg.ui.inquiry

import android.app.Activity
import com.lxj.androidktx.core.toast
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.SavePicData
import com.zhouyou.http.subsciber.IProgressDialog
import net.torberex.library.api.ApiResponse

class InquiryCreateActivityUploadImagesSubscriber(private val activity:InquiryCreateActivity,context: Activity, dialog: IProgressDialog):
    RxSubscriber<SavePicData>(context,dialog,false,false,null){
    /**
     * Reads the datas list from the full ApiResponse.
     */
    override fun onSuccFullData(t: ApiResponse<SavePicData>) {
        val buffer =StringBuffer()
        for ((i,item) in t.datas.withIndex()){
            buffer.append(item.relativePath)
            // A comma goes after every item but the last, so paths a and b give "a,b"; an empty
            // list gives an empty string.
            if (i!=t.datas.size-1) buffer.append(",")
        }
        activity.imgs = buffer.toString()
        // doCreate runs only after a successful upload; a failed upload only shows a toast and
        // never reaches it.
        activity.doCreate()
    }

    override fun onFail(code: Int, msg: String) {

        activity.toast(msg)
    }
}
