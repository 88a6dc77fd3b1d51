/*
 * Loads consultation records and detail into MyDoctorActivity, writing paging, timer and
 * remaining-use state onto its fields. onSuccFullData fills the adapter and, on page one, stores
 * the first record's createTime, scrolls to the top and may show the finish dialog. onSucc sets
 * the countdown and the remaining-use label. A failure steps the page back.
 */
package com.daltario.ecg.ui.home

import android.graphics.Color
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.appendColorSpan
import com.lxj.androidktx.core.visible
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.daltario.ecg.R
import com.daltario.ecg.api.ExpertDetailData
import com.daltario.ecg.api.RxSubscriber
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ext.setMyData
import android.widget.TextView

/**
 * When isNotShowEnd is true, the ended label and dialog are suppressed even if the first record is
 * marked ended.
 */
class MyDoctorActivityGetDataClosure(private val activity: MyDoctorActivity , private val isNotShowEnd:Boolean) :
    RxSubscriber<ExpertDetailData>(activity) {
    override fun onSuccFullData(t: ApiResponse<ExpertDetailData>) {
        Log.d("onSuccFullData","onSuccFullData")
        activity.totalPage = t.outputPage.totalPage
        if (t.datas.isNotEmpty()) {
            activity.adapter.setMyData(t.datas, activity.page,t.outputPage.totalPage)
            if (activity.page == 1) {
                with(activity) {
                    newTime =  t.datas[0].createTime
                    findViewById<RecyclerView>(R.id.mListView).scrollToPosition(0)
                    if ( t.datas[0].isEnd=="Y" && !isNotShowEnd) {
                        findViewById<TextView>(R.id.textTime).text="咨询已结束"
                        finishDocDialog(activity.onlineRemainTimes)
                    }
                }

            }
        }

    }

    override fun onSucc(t: ExpertDetailData) {
        t.noticeNum ?.let { activity.isVisiblePatientPhone(it) }
        // remainTimer is multiplied by 1000, so 90 becomes 90000, and any positive result marks
        // the consultation as started.
        activity.lastTime = t.remainTimer *1000

        activity.isStartDoc = activity.lastTime>0
        activity.isRealStarTime  =  t.createTimeDoc !=null
        activity.onlineRemainTimes = t.onlineRemainTimes ?: ""
        val textLastNum = activity.findViewById<TextView>(R.id.textLastNum)
        // A null or empty count hides the label. Otherwise the text is cleared before the spans
        // are appended, so repeated loads do not stack up.
        if(t.onlineRemainTimes.isNullOrEmpty()){
            textLastNum.gone()
        }else{
            textLastNum.visible()
            textLastNum.text = ""
            textLastNum
                .appendColorSpan("剩余服务权益", Color.parseColor("#666666"))
                .appendColorSpan(t.onlineRemainTimes!!, Color.parseColor("#F8602C"))
                .appendColorSpan("次", Color.parseColor("#666666"))
        }

    }

    override fun onFail(code: Int, msg: String) {
        super.onFail(code, msg)
        // Rolls back a page that failed to load, so a failed page 3 leaves page at 2 and the next
        // load retries page 3. Page 1 is never decremented.
        if (activity.page > 1) activity.page--
    }

    override fun onFinish() {
        // Runs for both success and failure, so the pull-to-refresh spinner always stops.
        activity.findViewById<CoolRefreshView>(R.id.mRefreshView).setRefreshing(false)
    }
}
