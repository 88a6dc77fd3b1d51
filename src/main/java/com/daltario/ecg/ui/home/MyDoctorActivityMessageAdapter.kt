/*
 * Binds each consultation message to one row layout by toggling four containers: the user root,
 * the doctor root, the tip box and the shared info bubble. A type that is null, empty or "1" is
 * the user's own message, which may carry a clickable report link. Type "2" is a doctor reply and
 * type "3" is a tip. Every row also shows its time and an end marker driven by isEnd.
 */
package com.daltario.ecg.ui.home

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.clickSpan
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.toDateMills
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.ShapeLinearLayout
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.ExpertDetailData
import com.daltario.ecg.ui.heartcheck.data.ReportPdfActivity

/**
 * Holds the activity so that click handlers can start ReportPdfActivity from it and call its
 * getAutoDetail.
 */
class MyDoctorActivityMessageAdapter(private val activity: MyDoctorActivity) : BaseQuickAdapter<ExpertDetailData, BaseViewHolder>(R.layout.item_expert_detail_list) {

    override fun convert(helper: BaseViewHolder, item: ExpertDetailData) {
        val itemView = helper.itemView
        // Each branch sets all four containers explicitly, because RecyclerView reuses holders and
        // a row could otherwise keep views shown for an earlier item.
        if (item.type.isNullOrEmpty() || item.type == "1"){
            itemView.findViewById<LinearLayout>(R.id.mDocRoot).gone()
            itemView.findViewById<ShapeLinearLayout>(R.id.linTip).gone()
            itemView.findViewById<ShapeLinearLayout>(R.id.mInfoRoot).visible()
            itemView.findViewById<LinearLayout>(R.id.mUserRoot).visible()
            // User rows always show the logged-in user's avatar from EcgApp.userInfo, not a path
            // taken from the message.
            itemView.findViewById<ImageView>(R.id.mUserAvater).load(com.daltario.ecg.api.Apis.url("https://www.ecg-server.example:8091${EcgApp.userInfo?.avatorImgPath}"),0,0,true,false,0,false,false)
            itemView.findViewById<ShapeLinearLayout>(R.id.mInfoRoot).setBackgroundResource(R.drawable.bg_chat_user)
            // Without a record_id, the row is plain text with no link.
            if (item.record_id.isNullOrEmpty())
                itemView.findViewById<TextView>(R.id.mTitleTv).text = item.content
            else {
                var contentStr = ""
                if (item.recordStatus == "6"){
                    contentStr = "${item.recordCreateTime} 心电报告点击查看"
                } else {
                    contentStr = "${item.recordCreateTime} 心电报告点击查看"
                }
                // The message text, if any, goes on its own line above the report line.
                val prefix = if (item.content.isNullOrEmpty()) "" else "${item.content}\n"
                // only the report line after the message text is clickable
                val end = if (item.content.isNullOrEmpty()) contentStr.length else item.content!!.length + contentStr.length + 1
                // Example: content "ok" (2 chars) gives the prefix "ok\n" (3 chars). With a
                // 20-char report line, the range is 3..23, running from the start of the report
                // line to the end of the text. With no content, the range is 0..contentStr.length.
                itemView.findViewById<TextView>(R.id.mTitleTv).clickSpan(prefix + contentStr, IntRange(prefix.length, end), Color.BLUE, true) {
                    // Static records open reportFilePath when recordStatus is "6" and
                    // autoreportPath otherwise. Other record types open reportFilePath on "6" and
                    // otherwise ask the activity for report details by record_id.
                    if (item.recordType == "static"){
                        if (item.recordStatus == "6")
                            // userInfo and recordCreateTime are unwrapped with !!, so a null in
                            // either one throws on click. The time is parsed with the pattern
                            // "yyyy-MM-dd HH:mm".
                            ReportPdfActivity.start(activity, com.daltario.ecg.api.Apis.url("https://www.ecg-server.example:8091${item.reportFilePath}"),EcgApp.userInfo!!.customer_id, item.recordCreateTime!!.toDateMills("yyyy-MM-dd HH:mm"))
                        else
                            ReportPdfActivity.start(activity, com.daltario.ecg.api.Apis.url("https://www.ecg-server.example:8091${item.autoreportPath}"),EcgApp.userInfo!!.customer_id, item.recordCreateTime!!.toDateMills("yyyy-MM-dd HH:mm"))
                    } else {
                        if (item.recordStatus == "6")
                            ReportPdfActivity.start(activity, com.daltario.ecg.api.Apis.url("https://www.ecg-server.example:8091${item.reportFilePath}"),EcgApp.userInfo!!.customer_id, item.recordCreateTime!!.toDateMills("yyyy-MM-dd HH:mm"))
                        else
                            activity.getAutoDetail(item.record_id!!)
                    }
                }
            }
        } else if (item.type == "2"){
            itemView.findViewById<ShapeLinearLayout>(R.id.linTip).gone()
            itemView.findViewById<ShapeLinearLayout>(R.id.mInfoRoot).visible()
            itemView.findViewById<TextView>(R.id.mTitleTv).text = item.content
            itemView.findViewById<LinearLayout>(R.id.mUserRoot).gone()
            itemView.findViewById<LinearLayout>(R.id.mDocRoot).visible()
            // Falls back to the bundled doctor avatar when the message has no avatorImgPath.
            itemView.findViewById<ImageView>(R.id.mDocAvaterIv).load(if (item.avatorImgPath.isNullOrEmpty()) R.drawable.ic_avater_doctor else com.daltario.ecg.api.Apis.url("https://www.ecg-server.example:8091${item.avatorImgPath}"),0,0,true,false,0,false,false)
            itemView.findViewById<ShapeLinearLayout>(R.id.mInfoRoot).setBackgroundResource(R.drawable.bg_chat_doctor)
        } else if (item.type == "3"){
            itemView.findViewById<LinearLayout>(R.id.mDocRoot).gone()
            // Tip rows show only textTip; the info bubble and both sender rows are hidden.
            itemView.findViewById<ShapeLinearLayout>(R.id.linTip).visible()
            itemView.findViewById<ShapeLinearLayout>(R.id.mInfoRoot).gone()
            itemView.findViewById<LinearLayout>(R.id.mUserRoot).gone()
            itemView.findViewById<TextView>(R.id.textTip).text = item.content
        }

        // The time is set for every item, whatever its type.
        itemView.findViewById<TextView>(R.id.mTimeTv).text = item.createTime
        // viewEnd is visible only when isEnd is exactly "Y"; null, empty or any other value hides
        // it.
        if (item.isEnd.isNullOrEmpty()){
            itemView.findViewById<View>(R.id.viewEnd).visibility = View.GONE
        } else {
            if (item.isEnd?.isNotBlank() == true && item.isEnd == "Y"){
                itemView.findViewById<View>(R.id.viewEnd).visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.viewEnd).visibility = View.GONE
            }
        }
    }
}
