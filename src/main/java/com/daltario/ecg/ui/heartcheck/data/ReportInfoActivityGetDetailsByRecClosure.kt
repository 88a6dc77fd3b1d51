/*
 * Applies the reply to getDetailsByRec. onSucc copies the inquiry id, doctor avatar path and
 * remaining time onto the activity and rebuilds the remaining-uses label. onSuccFullData fills the
 * chat list and switches to the finished state when the last message is marked as ended.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.lxj.androidktx.core.appendColorSpan
import com.lxj.androidktx.core.visible
import com.daltario.ecg.R
import com.daltario.ecg.api.ExpertDetailData
import com.daltario.ecg.api.RxSubscriber

import net.torberex.library.api.ApiResponse

class ReportInfoActivityGetDetailsByRecClosure(val activity: ReportInfoActivity) : RxSubscriber<ExpertDetailData>(activity) {
    override fun onSucc(t: ExpertDetailData) {
        // Null ids and paths are stored as empty strings. The chat adapter treats an empty
        // avatorImgPath as no avatar and shows its placeholder.
        activity.inquiryId = t.inquiry_id ?: ""
        activity.avatorImgPath = t.avatorImgPath ?: ""
        // The label is cleared first; otherwise each reload would append the spans again.
        activity.findViewById<TextView>(R.id.textLastNum).text = ""
        activity.findViewById<TextView>(R.id.textLastNum).appendColorSpan("剩余服务权益",0xff666666.toInt())
                .appendColorSpan(t.onlineRemainTimes ?: "",0xfff8602c.toInt())
                .appendColorSpan("次",0xff666666.toInt())
        // remainTimer is multiplied by 1000, so 90 becomes 90000. isStartDoc is true only when the
        // result is positive.
        activity.lastTime = t.remainTimer*1000
        activity.isStartDoc = activity.lastTime > 0
    }

    override fun onSuccFullData(apiResponse: ApiResponse<ExpertDetailData>) {
        activity.findViewById<LinearLayout>(R.id.mChatRoot).visible()
        // asReversed gives a reversed view of datas, so rows appear in the opposite order from the
        // server.
        activity.adapter.setNewData(apiResponse.datas.asReversed())

        // The end check reads the last element of the unreversed datas, which is the first row on
        // screen. An empty list skips the check.
        if (apiResponse.datas.lastOrNull()?.isEnd=="Y"){
            activity.findViewById<TextView>(R.id.textTime).text = "咨询已结束"
            activity.findViewById<LinearLayout>(R.id.linInput).visibility = View.GONE
            activity.findViewById<TextView>(R.id.textFinish).visible()
        }
    }

    override fun onFail(code: Int, msg: String) {
    }
}
