/*
 * Shows the thread of entries for the record whose "id" intent extra is read, and lets the user
 * post a reply to it. initView sets up the list and calls getData, which loads the entries,
 * switches the StateLayout between loading, content, empty and error, and hands the rows to the
 * adapter. The send button posts a reply and then calls getData again to refresh. While binding
 * rows, the adapter stores the open image viewer in imgDialog, which onBackPressed closes, and the
 * voice listener in voiceClick, which onDestroy stops.
 */
package com.daltario.ecg.ui.expert

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.visible
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.interfaces.XPopupImageLoader
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.ExpertDetailData
import com.daltario.ecg.api.RxSubscriber
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import java.io.File
import kotlinx.android.synthetic.main.activity_expert_detail.*
import kotlinx.android.synthetic.main.item_expert_detail_list.view.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.widgets.record.VoiceRecordPlayClickListener

class ExpertDetailActivity:BaseActivity(){

    /**
     * Lazy, so the extra is read on first use; it is used as the key for both loading entries and
     * posting replies.
     */
    private val id by lazy {
        intent.getStringExtra("id")
    }
    /**
     * Set only when an entry image is tapped; onBackPressed checks it before leaving the screen.
     */
    private var imgDialog: BasePopupView? = null
    /**
     * Overwritten each time a row with audio is bound, so it holds the listener of the last such
     * row bound.
     */
    private var voiceClick: VoiceRecordPlayClickListener? = null

    override fun getLayoutId(): Int = R.layout.activity_expert_detail

    /**
     * Wraps mListView on first access, which happens in getData's doOnSubscribe. The trailing
     * lambda passed to config calls getData again.
     */
    private val stateLayout by lazy {
        StateLayout(context).config(emptyLayout = R.layout.loading_layout_empty, errorLayout = R.layout.loading_layout_error) { getData() }
            .wrap(mListView)
    }

    private val adapter by lazy {
        object : BaseQuickAdapter<ExpertDetailData, BaseViewHolder>(R.layout.item_expert_detail_list) {
            override fun convert(helper: BaseViewHolder, item: ExpertDetailData) {
                helper.itemView.apply {
                    // The title text view is hidden when there is no content, but it is still
                    // given the text in both branches below.
                    if (item.content.isNullOrEmpty()){
                        mTitleTv.gone()
                    }else {
                        mTitleTv.visible()
                    }
                    // A null, empty or "1" type shows the mUserRoot layout; any other value shows
                    // mDocRoot.
                    if (item.type.isNullOrEmpty() || item.type == "1"){
                        mTitleTv.text = item.content
                        mDocRoot.gone()
                        mUserRoot.visible()
                    }else{
                        mTitleTv.text = item.content
                        mUserRoot.gone()
                        mDocRoot.visible()
                    }
                    mTimeTv.text = item.createTime
                    if (item.imagePath.isNullOrEmpty()) {
                        mEcgImg.gone()
                    } else {
                        mEcgImg.apply {
                            visible()
                            load(item.imagePath)
                        }
                        helper.setOnClickListener(R.id.mEcgImg) {
                            // The popup opens from the tapped mEcgImg. The loader below loads the
                            // image into the viewer and fetches a file copy of it on request.
                            imgDialog = XPopup.Builder(context).asImageViewer(
                                mEcgImg, item.imagePath,
                                object : XPopupImageLoader {
                                    override fun loadImage(
                                        position: Int,
                                        uri: Any,
                                        imageView: ImageView
                                    ) {
                                        imageView.load(uri)
                                    }

                                    // Blocks on a Glide download through submit().get(); any
                                    // exception yields null instead of a file.
                                    override fun getImageFile(context: Context, uri: Any): File? {
                                        return try {
                                            Glide.with(context).downloadOnly().load(uri).submit()
                                                .get()
                                        } catch (e: Exception) {
                                            null
                                        }
                                    }
                                }
                            ).show()
                        }
                    }

                    // 语音
                    if (item.audioPath.isNullOrEmpty()) {
                        rlyVoice.gone()

                    } else {
                        rlyVoice.visible()
                        // The audio URL is the Apis.url base plus audioPath with
                        // "data/uploadFileTemp" replaced by "imageSource". For example,
                        // "data/uploadFileTemp/a.amr" becomes the base followed by
                        // "imageSource/a.amr". The same string is passed twice.
                        voiceClick = VoiceRecordPlayClickListener(
                            this@ExpertDetailActivity,
                            Apis.url("https://www.heart-app.example:8091") + item.audioPath!!.replace(
                                "data/uploadFileTemp",
                                "imageSource"
                            ),
                            iconVoice, Apis.url("https://www.heart-app.example:8091") + item.audioPath!!.replace(
                                "data/uploadFileTemp",
                                "imageSource"
                            )
                        )
                        helper.setOnClickListener(R.id.rlyVoice, voiceClick)
                    }

                }
            }
        }
    }

    override fun onBackPressed() {
        // Closes an open image viewer first, so Back does not leave the screen while the viewer is
        // open.
        if(imgDialog?.isShow == true){
            imgDialog?.dismiss()
        }else{
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Stops playback from the stored listener before the activity goes away.
        voiceClick?.stopPlayVoice()
        super.onDestroy()
    }

    override fun initView(savedInstanceState: Bundle?) {
        // reverseLayout is true, so adapter position 0 sits at the bottom and the list fills
        // upward from the bottom edge.
        mListView.layoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL,true)
        mListView.divider(0xff999999.toInt()).adapter = adapter
        getData()

        mSendBtn.click {
            val content = mContentEt.text.toString()
            // An empty input is ignored, but whitespace-only text is still sent.
            if(content.isNotEmpty()){
                Apis.addExpertReply(id,content)
                    .bindToLifecycle(this)
                    .subscribe(object : RxSubscriber<String>(context,getLoading()){
                        override fun onSucc(t: String) {
                            mContentEt.setText("")
                            // Reloads the whole thread so the new reply appears, and shows the
                            // loading layout again while it loads.
                            getData()
                            toast("发送成功")
                        }
                    })
            }
        }

    }

    fun getData() {
        Apis.getExpertDetail(id)
            .doOnSubscribe {
                stateLayout.showLoading()
            }
            .bindToLifecycle(this)
            .subscribe(object : RxSubscriber<ExpertDetailData>(context){
                override fun onSuccFullData(t: ApiResponse<ExpertDetailData>) {
                    stateLayout.showContent()
                    // Reversing the data cancels out the reversed layout. For example, data
                    // [A,B,C] becomes [C,B,A], and with C at the bottom the screen reads A, B, C
                    // from top to bottom.
                    adapter.setNewData(t.datas.asReversed())
                }

                override fun onFail(code: Int, msg: String) {
                    // Code 1303 shows the empty layout without the base failure handling. Any
                    // other code runs super.onFail and then shows the error layout.
                    if (code == 1303){
                        stateLayout.showEmpty()
                    }
                    else{
                        super.onFail(code, msg)
                        stateLayout.showError()
                    }


                }
            })

    }
}
