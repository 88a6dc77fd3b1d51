/*
 * Lists the user's inquiry people, loaded from Apis, in a list wrapped by a StateLayout, where
 * each one can be picked, edited or deleted, and new ones added. Tapping a row sends that
 * InquiryUser back to the caller under the "user" extra with RESULT_OK and closes the screen. Edit
 * and add both open InquiryUserEditActivity with request code 999, and an OK result from it
 * reloads the list. getList moves the StateLayout from loading to either content or error, and the
 * error view's retry calls getList again.
 */
package com.daltario.ecg.ui.inquiry

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.InquiryUser
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_inquiry_user_list.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ui.BaseActivity
import org.jetbrains.anko.startActivityForResult

class InquiryUserListActivity : BaseActivity() {

    private val adapter by lazy { InquiryUserListAdapter() }
    /**
     * Built lazily, so wrapping mList first happens when getList runs at the end of initView.
     */
    private val stateLayout: StateLayout by lazy {
        StateLayout(context).config(
            emptyLayout = R.layout.loading_layout_empty,
            errorLayout = R.layout.loading_layout_error,
            onRetry = { getList() }
        ).wrap(mList)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_inquiry_user_list
    }

    override fun initView(savedInstanceState: Bundle?) {
        mList.vertical()
        mList.divider(0, AdaptScreenUtils.pt2Px(10f))
        mList.adapter = adapter
        // A row tap ends this screen and hands the chosen user to the activity that opened it.
        adapter.setOnItemClickListener { _, _, position ->
            val intent = Intent()
            intent.putExtra("user", adapter.getItem(position))
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.mDelBtn -> {
                    // The !! assumes a clicked child always belongs to an existing row at that
                    // position.
                    val item = adapter.getItem(position)!!
                    delUser(item)
                }
                R.id.mEditBtn -> {
                    val item = adapter.getItem(position)!!
                    // Request code 999 must match the check in onActivityResult, or the list will
                    // not reload after an edit.
                    startActivityForResult<InquiryUserEditActivity>(999, "user" to item)
                }
            }
        }
        mAddBtn.click { startActivityForResult<InquiryUserEditActivity>(999) }
        getList()
    }

    private fun delUser(user: InquiryUser) {
        XPopup.Builder(this).asConfirm("提示", "是否删除咨询人：${user.name}") {
            // The delete request is sent only after the dialog is confirmed, and bindToLifecycle
            // ties the subscription to this activity's lifecycle.
            Apis.delInquiryUser(user.id)
                    .bindToLifecycle(this)
                    .subscribe(object : RxSubscriber<String>(context) {
                        override fun onSucc(t: String) {
                            // On success the list is fetched again from the server instead of the
                            // row being removed locally.
                            getList()
                        }

                        override fun onFail(code: Int, msg: String) {
                            toast(msg)
                        }
                    })
        }.show()
    }

    fun getList() {
        stateLayout.showLoading()
        Apis.getInquiryUserList()
                .bindToLifecycle(this)
                .subscribe(object : RxSubscriber<InquiryUser>(context) {
                    override fun onSuccFullData(t: ApiResponse<InquiryUser>) {
                        // A response that arrives but is not ok shows the same error view as a
                        // failed request.
                        if (t.isOk()) {
                            stateLayout.showContent()
                            adapter.setNewData(t.datas)
                        } else {
                            stateLayout.showError()
                        }
                    }

                    override fun onFail(code: Int, msg: String) {
                        stateLayout.showError()
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled edit or add, or any other request code, leaves the list as it is.
        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            getList()
        }
    }

}
