/*
 * Shows a paged list of notices for the type given in the intent, and opens the matching report or
 * screen when a notice is tapped. getData loads the current page into the adapter, and reaching
 * the list end raises page and calls getData again. A tap clears the unread mark on the row,
 * reports the read to the server, then branches on notice_type. Type 4 fetches report data, type 2
 * needs a connected device, and types 40 and 6 fetch a static report list before opening the PDF
 * viewer.
 */
package com.daltario.ecg.ui.home

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.toDateString
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.MsgType2
import com.daltario.ecg.bean.ReportData
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.heartcheck.DataMgrActivity
import com.daltario.ecg.ui.heartcheck.data.ReportPdfActivity
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_msg2.*
import kotlinx.android.synthetic.main.item_msg2.view.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ext.setMyData
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import org.jetbrains.anko.startActivity

/**
 * 消息中心提醒
 */
class MsgActivity2 : BaseActivity() {
    /**
     * Null when the intent has no "type" extra; the value is passed unchanged to every list
     * request.
     */
    private val type by lazy { intent.getStringExtra("type") }
    /**
     * Page number sent with each list request; it starts at 1 and is raised before each load-more
     * call, so getData asks for the following page.
     */
    var page = 1
    val adapter : BaseQuickAdapter<MsgType2, BaseViewHolder> by lazy {
        object : BaseQuickAdapter<MsgType2, BaseViewHolder>(R.layout.item_msg2){
            override fun convert(helper: BaseViewHolder, item: MsgType2) {
                helper.itemView.apply {
                    mInfoTv.text = item.notice_text
                    mTimeTv.text = item.create_time.toDateString("MM-dd HH:mm")
                    // Only unread == 1 shows the badge; any other value hides it, which also
                    // resets rows the list reuses.
                    if (item.unread == 1){
                        mCountTv.visible()
                    }else{
                        mCountTv.gone()
                    }
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_msg2

    override fun initView(savedInstanceState: Bundle?) {
        mList.vertical().adapter = adapter
        adapter.setOnLoadMoreListener({
            page++
            getData()
        },mList)
        adapter.setOnItemClickListener { _, _, i ->
            adapter.getItem(i)?.apply {
                // The row is marked read and redrawn locally at once, without waiting for the
                // server reply.
                unread = 0
                adapter.notifyItemChanged(i)
                // 告知服务器已读
                Apis.readMsg(notice_id)
                    .bindToLifecycle(this@MsgActivity2)
                    .subscribe()
                // Notice types other than 4, 2, 40 and 6 are only marked read and open nothing.
                if (notice_type == 4){
                    getReportData(content_id)
                }else if (notice_type == 2){
                    // 如果没有设备，提示请先连接设备
                    if (BleDataService.curDevice.value != null) {
                        startActivity<DataMgrActivity>()
                    } else {
                        toast("请连接设备后上传报告")
                    }
                }else if (notice_type == 40){
                    // The type goes over as a string because getStaticReport picks the file path
                    // field by comparing it with "40" and "6".
                    getStaticReport(notice_type.toString(),content_id)
                }else if (notice_type == 6){//跳转到医生报告
                    getStaticReport(notice_type.toString(),content_id)
                }
            }
        }

        // The first load of page 1 runs only after the adapter and its listeners are attached.
        getData()
    }

    private fun getReportData(reportId : String) {
        Apis.getReportData(reportId)
            .bindToLifecycle(this)
            .subscribe(object : RxSubscriber<ReportData>(this,getLoading()){
                // The viewer gets the base URL joined with the report's relative file path, plus
                // its name and creation time.
                override fun onSucc(t: ReportData) {
                    // 跳转到PDF界面
                    ReportPdfActivity.start(this@MsgActivity2,
                        Apis.url("https://reports.example:8091") + t.reportFilePath,
                        t.name ,
                        t.fileCreateTime)
                }
            })
    }

    //获取静息报告并跳转到PDF界面
    private fun getStaticReport(noticeType :String,reportId : String) {
        // Requests page 1 of the list for this report id; only the first returned entry is ever
        // opened.
        Apis.getReportStaticList(1,reportId,10)
            .bindToLifecycle(this)
            .subscribe(object : RxSubscriber<ReportData>(this){
                override fun onSuccFullData(t: ApiResponse<ReportData>) {
                    // An empty list opens nothing. Type 40 uses reportFilePath and type 6 uses
                    // autoreport_path_doctor. Any other type appends an empty string, so only the
                    // base URL is passed.
                    if (t.datas.size>0){
                        ReportPdfActivity.start(this@MsgActivity2,
                            Apis.url("https://reports.example:8091")+if (noticeType == "40") t.datas[0].reportFilePath else if(noticeType == "6")t.datas[0].autoreport_path_doctor else "",
                            t.datas[0].name ,
                            t.datas[0].fileCreateTime)
                    }

                }
            })
    }
    fun getData(){
        Apis.getMsgList2(type,page.toString())
            .bindToLifecycle(this)
            .subscribe(object : RxSubscriber<MsgType2>(this,getLoading()){
                override fun onSuccFullData(t: ApiResponse<MsgType2>) {
                    // The rows, the page just requested and the server's total page count are all
                    // handed to setMyData to fill the adapter.
                    setMyData(adapter,t.datas,page,t.outputPage.totalPage)
                }
            })
    }
}
