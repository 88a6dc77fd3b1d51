/*
 * Drives a consultation thread screen: it loads the thread for the intent's id, flattens the
 * entries into rows for a reverse-ordered RecyclerView, and lets the user send text, images or a
 * chosen report back into the same thread. Every network call goes through Apis, is bound to the
 * activity lifecycle, and hands its result to a separate subscriber or closure class that receives
 * this activity. convertData is the only place shown that assigns isDialogValid and isEvaluate, so
 * showCommentPop must not run before a detail response has been converted. The popups held in
 * menuDialog and imgDialog are kept in fields so that the back key can close them first.
 */
package com.daltario.ecg.ui.inquiry

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.visible
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.InquiryDetailData
import com.daltario.ecg.bean.InquiryListData
import com.daltario.ecg.bean.ReportData
import com.daltario.ecg.ui.pop.InquriyCommentPop
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_inquiry_detail.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ui.BaseTakePhotoActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.widgets.DefaultTextWatcher
import org.json.JSONObject

class InquiryDetailActivity : BaseTakePhotoActivity() {

    /**
     * A missing extra gives null here, and this value is then passed as the thread id to every
     * Apis call in this class.
     */
    private val id by lazy {
        intent.getStringExtra("id")
    }

    private val doctorId by lazy {
        intent.getStringExtra("doctor_id")
    }

    /**
     * The list is wrapped so that loading, empty and error views can replace it, and retry is
     * delegated to InquiryDetailActivityRetryClosure.
     */
    internal val stateLayout by lazy {
        StateLayout(context).config(
            emptyLayout = R.layout.loading_layout_empty,
            errorLayout = R.layout.loading_layout_error,
            onRetry = InquiryDetailActivityRetryClosure(this)
        ).wrap(mListView)
    }

    private val adapter by lazy {
        InquiryDetailActivityMessageAdapter(this, ArrayList())
    }

    override fun getLayoutId() = R.layout.activity_inquiry_detail

    override fun initView(savedInstanceState: Bundle?) {
        // With reverseLayout set to true, position 0 is drawn at the bottom, which is why
        // convertData reverses the rows and then scrolls to 0.
        mListView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
        mListView.adapter = adapter
        getData()

        mContentEt.addTextChangedListener(object : DefaultTextWatcher() {
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Empty input shows the add button and hides send; any typed text swaps them.
                if (s == null || s.isEmpty()) {
                    mAddBtn.visible()
                    mSendBtn.gone()
                } else {
                    mSendBtn.visible()
                    mAddBtn.gone()
                }
            }
        })

        mSendBtn.click {
            val text = mContentEt.text.toString()
            // Empty text sends nothing, but whitespace-only text still goes out.
            if (text.isNotEmpty()) {
                Apis.addInquiryReply(id, text).bindToLifecycle(this).subscribe(InquiryDetailActivitySendContentSubscriber(this, context, getLoading()))
            }
        }


        mAddBtn.click {
            // The menu popup is built on the first tap and reused after that, so onBackPressed can
            // find it.
            if (menuDialog == null) {
                menuDialog = XPopup.Builder(this@InquiryDetailActivity).asCustom(
                    InquiryDetailActivityMenuPop(this@InquiryDetailActivity)
                ).show()
            } else {
                menuDialog?.show()
            }
        }
    }

    /**
     * Both flags are lateinit, so reading either before convertData assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var isEvaluate: String
    lateinit var isDialogValid: String

    internal fun showCommentPop() {
        // "1" fetches the existing comments; any other value opens an input popup whose callback
        // posts the rating and text.
        if (isEvaluate == "1") {
            Apis.getComments(id, doctorId, 1).bindToLifecycle(this).subscribe(
                InquiryDetailActivityShowCommentPopClosure(
                    this,
                    getLoading()
                )
            )
        } else {
            XPopup.Builder(this).asCustom(
                InquriyCommentPop(this, false, 3, "555") { num, text ->
                    Apis.addComment(id, doctorId, text, num.toString()).bindToLifecycle(this)
                        .subscribe(InquiryDetailActivityAddCommentSubscriber(this, getLoading()))
                }
            ).show()
        }
    }

    internal fun getAutoDetail(reportId: String) {
        Apis.getAutoReport(reportId).bindToLifecycle(this)
            .subscribe(InquiryDetailActivityGetAutoDetailClosure(this, context, getLoading()))
    }

    /**
     * This returns true only if the whole string parses as a JSON object; a JSON array or any
     * parse error returns false.
     */
    private fun isJson(str: String): Boolean {
        var result = false
        try {
            JSONObject(str)
            result = true
        } catch (e: Exception) {
        }
        return result
    }

    internal fun addImage(file: String) {
        Apis.addInquiryReply(id, imagePath = file).bindToLifecycle(this).subscribe(InquiryDetailActivityAddImageClosure(this, context, getLoading()))
    }

    private fun addReport(reportId: String) {
        Apis.addInquiryReply(id, record_id = reportId).bindToLifecycle(this).subscribe(InquiryDetailActivityAddReportClosure(this, context, getLoading()))
    }

    internal fun getData() {
        // The loading view is shown when the request is subscribed to, before any response
        // arrives.
        Apis.getInquiryDetail(id)
            .doOnSubscribe { stateLayout.showLoading() }
            .bindToLifecycle(this)
            .subscribe(InquiryDetailActivityGetDataSubscriber(this, context))
    }

    /**
     * Each entry can yield several rows. For example, entries [type 1 text, type 2 with two
     * images, type 2 text] give reportIndex 1 and the rows text, image, image, tip, text.
     */
    internal fun convertData(t: ApiResponse<InquiryDetailData>) {
        val details = t.datas
        val list = ArrayList<InquiryListData>()
        // If no entry has type 2, this is -1, so no tip row is added.
        var reportIndex = details.indexOfFirst {
            it.type == 2
        }
        details.forEachIndexed { index, data ->
            if (!data.content.isNullOrEmpty() || !data.record_id.isNullOrEmpty()) {
                list.add(
                    InquiryListData(
                        data.type,
                        data.createTime,
                        data.content ?: "",
                        data.record_id ?: "",
                        data.recordCreateTime ?: "",
                        data.recordStatus ?: 0,
                        data.reportFilePath ?: ""
                    )
                )
            }
            data.imagePath?.forEach {
                list.add(
                    InquiryListData(
                        data.type,
                        data.createTime,
                        img = it
                    )
                )
            }

            // A type-3 entry follows only the first type-2 entry
            if (data.type == 2 && index == reportIndex) {
                list.add(InquiryListData(InquiryListData.TYPE_TIP))
            }
        }
        t.data.apply {
            // Both `!!` throw NullPointerException if the response omits these flags.
            this@InquiryDetailActivity.isDialogValid = this.isDialogValid!!
            this@InquiryDetailActivity.isEvaluate = this.isEvaluate!!
        }
        // Any value other than "1" counts as closed: a finish row goes after every message and the
        // input area is hidden.
        if (isDialogValid != "1") {
            list.add(InquiryListData(InquiryListData.TYPE_FINISH))
            mInputRoot.gone()
        } else {
            mInputRoot.visible()
        }
        // Reversing [a, b, finish] gives [finish, b, a], so under the reverse layout the finish
        // row sits at the bottom and a sits at the top.
        adapter.setNewData(list.asReversed())
        mListView.smoothScrollToPosition(0)
    }

    override fun takeSuccs(images: MutableList<String>) {
        Apis.saveImgs(images).bindToLifecycle(this)
            .subscribe(InquiryDetailActivityTakeSuccsClosure(this, context, getLoading()))
    }

    private var menuDialog: BasePopupView? = null

    var imgDialog: BasePopupView? = null

    /**
     * Only request code 888 with RESULT_OK is handled; a missing "report" extra does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 888) {
            data?.getParcelableExtra<ReportData>("report")?.let {
                addReport(it.id)
            }
        }
    }

    /**
     * Back closes imgDialog first, then the menu, and only leaves the screen when neither is
     * showing.
     */
    override fun onBackPressed() {
        if (imgDialog?.isShow == true) {
            imgDialog?.dismiss()
        } else if (menuDialog?.isShow == true) {
            menuDialog?.dismiss()
        } else {
            super.onBackPressed()
        }
    }
}
