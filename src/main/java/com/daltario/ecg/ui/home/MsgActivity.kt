package com.daltario.ecg.ui.home

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.toDateString
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.statelayout.StateLayout
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.MsgType
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_msg.*
import kotlinx.android.synthetic.main.item_msg.view.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import org.jetbrains.anko.startActivity

class MsgActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_msg
    }
    val stateLayout by lazy {
        // Wraps mList. The retry action on the empty or error view calls getMsg again.
        StateLayout(this).config(emptyLayout = R.layout.loading_layout_empty, errorLayout = R.layout.loading_layout_error){getMsg()}.wrap(mList)
    }

    val adapter by lazy {
        object : BaseQuickAdapter<MsgType,BaseViewHolder>(R.layout.item_msg) {
            override fun convert(helper: BaseViewHolder, item: MsgType) {
                with(helper.itemView){
                    mInfoTv.text = item.notice_text
                    mCountTv.text = item.unreadnum.toString()
                    // The unread badge shows only when the count is nonzero.
                    if (item.unreadnum==0){
                        mCountTv.gone()
                    }else{
                        mCountTv.visible()
                    }
                    mTimeTv.text = item.create_time.toDateString("MM-dd HH:mm")
                }
            }

        }
    }
    override fun initView(savedInstanceState: Bundle?) {
        mList.vertical().adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)!!
            // Opens the list for the tapped notice type, passed as the "type" extra.
            startActivity<MsgActivity2>("type" to item.notice_type)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetches on every resume, so the unread counts update after returning from
        // MsgActivity2.
        getMsg()
    }

   fun getMsg(){
       stateLayout.showLoading()
       // Binding to the lifecycle ends the subscription with the activity.
       Apis.getMsgList().bindToLifecycle(this).subscribe(object :RxSubscriber<MsgType>(this,getLoading()){
           override fun onSuccFullData(t: ApiResponse<MsgType>) {
               if (t.datas.size==0){
                   stateLayout.showEmpty()
               }else{
                   stateLayout.showContent()
               }
               // Runs even when the list is empty, so stale rows are replaced.
               adapter.setNewData(t.datas)
           }

           override fun onFail(code: Int, msg: String) {
               super.onFail(code, msg)
               stateLayout.showError()
           }
       })
   }
}
