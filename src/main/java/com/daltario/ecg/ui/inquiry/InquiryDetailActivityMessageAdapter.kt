/*
 * Binds the inquiry conversation list for InquiryDetailActivity, picking a layout from each
 * InquiryListData item type: text, image, tip and finish rows. Text and image rows show the time
 * and choose the user or service bubble from the from field. Text rows that carry a reportId
 * become a clickable report link, and image rows load from the file server and open a full-screen
 * viewer. The finish row's button reads the activity's isEvaluate flag and hands clicks to
 * InquiryDetailActivityCommentClickClosure.
 */
package com.daltario.ecg.ui.inquiry

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SpanUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.clickSpan
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.load
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.XPopupImageLoader
import com.daltario.ecg.R
import com.daltario.ecg.bean.InquiryListData
import java.io.File

/**
 * 问询详情
 */
class InquiryDetailActivityMessageAdapter(
    private val activity: InquiryDetailActivity,
    list: MutableList<InquiryListData>
) : BaseMultiItemQuickAdapter<InquiryListData, BaseViewHolder>(list) {
    /**
     * Registers one layout per item type; convert branches on the same constants, and tip rows get
     * nothing beyond their layout.
     */
    init {
        addItemType(InquiryListData.TYPE_CONTENT,R.layout.item_inquiry_detail_content)
        addItemType(InquiryListData.TYPE_IMG,R.layout.item_inquiry_detail_img)
        addItemType(InquiryListData.TYPE_TIP,R.layout.item_inquiry_detail_tip)
        addItemType(InquiryListData.TYPE_FINISH,R.layout.item_inquiry_detail_finish)
    }

    override fun convert(helper: BaseViewHolder, item: InquiryListData) {
        // isEvaluate equal to "1" gives the view-evaluation label and any other value the
        // go-evaluate label; the click closure is attached again on every bind.
        if (helper.itemViewType == InquiryListData.TYPE_FINISH){
            helper.itemView.findViewById<TextView>(R.id.mCommentBtn).apply {
                text = SpanUtils.with(this)
                    .append(if (activity.isEvaluate=="1") "查看评价" else "去评价")
                    .setUnderline()
                    .create()
            }.click(InquiryDetailActivityCommentClickClosure(activity))
        }

        if (helper.itemViewType == InquiryListData.TYPE_CONTENT || helper.itemViewType == InquiryListData.TYPE_IMG ){
            helper.setText(R.id.mTime,item.createTime)
            // The from field chooses the bubble: mMyContent is tied to from 1 and mKeFuContent to
            // from 2.
            helper.setGone(R.id.mMyContent,item.from==1)
            helper.setGone(R.id.mKeFuContent,item.from==2)
            when(helper.itemViewType){
                InquiryListData.TYPE_CONTENT -> {
                    if (item.reportId.isEmpty())
                        helper.setText(R.id.mContent,item.content)
                    else {
                        // reportStatus 4 labels the link as a doctor analysis report and any other
                        // status as an automatic analysis report, followed by reportTime.
                        val tip = if (item.reportStatus==4){
                            "医生分析报告 ${item.reportTime}"
                        }else{
                            "自动分析报告 ${item.reportTime}"
                        }
                        // Any text content goes on its own line above the link, so the span starts
                        // at str.length; content "ok" gives str "ok\n", so the link starts at 3.
                        val str = if (item.content.isEmpty()) ""
                                  else item.content + "\n"

                        // The span range is drawn blue, and clicks go to
                        // InquiryDetailActivityOpenReportClosure with this item.
                        helper.itemView.findViewById<TextView>(R.id.mContent).clickSpan("${str}${tip}",
                                    (str.length..(str.length+tip.length)),
                                    Color.BLUE,
                                    true, InquiryDetailActivityOpenReportClosure(item,activity))
                    }
                }
                InquiryListData.TYPE_IMG -> {
                    val mImg = helper.getView<ImageView>(R.id.mEcgImg)
                    // imgPath is appended to the fixed file server origin and passed through
                    // Apis.url before loading into the thumbnail.
                    mImg.load(com.daltario.ecg.api.Apis.url("https://files.ecg-portal.example:8091${item.imgPath}"))
                    helper.setOnClickListener(R.id.mEcgImg){
                        // The viewer is stored in activity.imgDialog and uses this thumbnail as
                        // its source view.
                        activity.imgDialog = XPopup.Builder(activity.context)
                                .asImageViewer(helper.getView(R.id.mEcgImg),
                                (com.daltario.ecg.api.Apis.url("https://files.ecg-portal.example:8091") + item.imgPath),
                                    object : XPopupImageLoader{
                                        override fun getImageFile(context: Context, uri: Any): File? {
                                            return try {
                                                // Blocks on Glide's download and returns null on any
                                                // exception, leaving the viewer with no file for
                                                // that image.
                                                Glide.with(context).downloadOnly().load(uri).submit().get()
                                            } catch (e: Exception){
                                                null
                                            }
                                        }

                                        override fun loadImage(position: Int, uri: Any, imageView: ImageView) {
                                            imageView.load(uri)
                                        }
                                    }
                                )
                                .show()
                    }
                }
            }
        }
    }
}
