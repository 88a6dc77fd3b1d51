/*
 * Fills in a form to add a new inquiry user or to edit the one passed as the "user" extra. Whether
 * that extra is present decides both the prefill and whether saving calls addInquiryUser or
 * saveUserInfo. The gender dialog writes its choice into mSexView's text, which the save handler
 * reads back and maps to a code. A successful save sets RESULT_OK and finishes; a failure shows
 * the server message.
 */
package com.daltario.ecg.ui.inquiry

import android.app.Activity
import android.os.Bundle
import com.bigkoo.alertview.AlertView
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toast
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.InquiryUser
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_inquiry_user_edit.*
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading

class InquiryUserEditActivity:BaseActivity() {


    /**
     * Null when started without a "user" extra, which puts the screen in add mode.
     */
    private val user by lazy {
        intent.getParcelableExtra<InquiryUser>("user")
    }

    private var sexDialog: AlertView? = null

    override fun getLayoutId(): Int = R.layout.activity_inquiry_user_edit

    override fun initView(savedInstanceState: Bundle?) {
        // Editing an existing user: prefill the form
        user?.apply {
            mHeaderBar.setTitle("编辑咨询人")
            mAddBtn.text = "保存"
            mNameEt.setText(name)
            // Gender 1 is shown as male; any other value is shown as female.
            mSexView.rightTextView().text = if(gender == 1) "男" else "女"
            mAgeEt.setText(age)
            mHeightEt.setText(height)
            mWeightEt.setText(weight)
        }
        mSexView.click {
            val list = arrayOf("男","女")
            sexDialog = AlertView("选择性别", "", "取消", null,
                    list, context, AlertView.Style.ActionSheet, { _, position ->
                if (position >= 0) {
                    mSexView.rightTextView().text = list[position]
                }
            })
            sexDialog?.show()
        }
        mAddBtn.click {
            val name = mNameEt.text.toString()
            val sex = mSexView.rightTextView().text.toString()
            val age = mAgeEt.text.toString()
            val height =  mHeightEt.text.toString()
            val weight = mWeightEt.text.toString()
            if(name.isEmpty()) { toast("请填写咨询人名字"); return@click }
            // The text "必选" counts as no gender chosen.
            if(sex == "必选"){ toast("请选择性别"); return@click }
            // Any text other than male becomes "2", so female maps to "2" and male to "1".
            val gender = if(sex == "男") "1" else "2"

            // One subscriber serves both the add and the edit request.
            val saveSubscriber = object :RxSubscriber<String>(context, getLoading("正在保存")) {
                override fun onSucc(t: String) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onFail(code: Int, msg: String) {
                    toast(msg)
                }
            }

            if(user == null) {
                Apis.addInquiryUser(height,weight,age,name,gender)
                        .bindToLifecycle(this).subscribe(saveSubscriber)
            } else {
                // Edit sends blank strings for the fields this form lacks, plus the existing
                // user's id; user is non-null in this branch.
                Apis.saveUserInfo(height,weight,"",name,"",gender,"",
                        "","","",age,user!!.id).bindToLifecycle(this).subscribe(saveSubscriber)
            }

        }
    }


    override fun onBackPressed() {
        // Back first closes an open gender dialog and clears the reference; the screen closes only
        // when no dialog is showing.
        sexDialog?.run {
            if(isShowing) {
                dismiss()
                sexDialog = null
                return
            }
        }
        super.onBackPressed()
    }

}
