/*
 * Collects feedback made of a type chosen from an action sheet, free text capped at 500 characters
 * with a live counter, and a phone number. Tapping save reads the type from the type button's
 * right text and checks the content and phone. It then posts all three through Apis.feedback,
 * bound to the activity lifecycle, and closes the screen on success. The action sheet is kept in a
 * field so that the back button can close it before leaving the screen.
 */
package com.daltario.ecg.ui.other

import android.os.Bundle
import android.text.InputFilter

import com.bigkoo.alertview.AlertView
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toast
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle

import kotlinx.android.synthetic.main.activity_feedback.*

import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.widgets.DefaultTextWatcher
import net.torberex.library.base.widgets.PhoneTextWatcher

class FeedBackActivity : BaseActivity(){

    /**
     * Held so onBackPressed can close the sheet; it stays null until the type button is first
     * tapped.
     */
    private var typeDialog: AlertView? = null
    private val qus = arrayOf("性能问题","其他问题")

    override fun initView(savedInstanceState: Bundle?) {
        mPhoneEt.addTextChangedListener(PhoneTextWatcher(mPhoneEt))

        //输入内容监听
        mInputEt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(500))
        mInputEt.addTextChangedListener(object : DefaultTextWatcher(){
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
               // The counter tracks the current length, so 120 typed characters show 120/500, and
               // the LengthFilter keeps it at 500 or below.
               mInputCountTv.text = "${s?.length ?: 0}/500"
            }
        })

        //选择问题类型
        mTypeBtn.click {
            typeDialog = AlertView("选择问题类型", "", "取消", null,
                    qus, context, AlertView.Style.ActionSheet) {_, position ->
                if (position >= 0) {
                    mTypeBtn.rightTextView().text =  qus[position]
                    mTypeBtn.rightTextView().setTextColor(getColor(R.color.color20))
                 }
            }

            typeDialog?.show()
        }

        mSaveBtn.click {
            // If no type was picked, whatever text the button shows by default is sent as the
            // type.
            val type = mTypeBtn.rightTextView().text.toString()
            val content = mInputEt.text.toString()
            // Spaces are removed before the empty check and before sending.
            val phone = mPhoneEt.text.toString().replace(" ", "")
            if(content.isEmpty() || content.length > 500){
               toast("请输入不超过500字的反馈内容!")
                return@click
            }
            if(phone.isEmpty()){
                toast("请输入您的联系方式!")
                return@click
            }
            Apis.feedback(type,content, phone).bindToLifecycle(this).subscribe(object : RxSubscriber<String>(context,getLoading()){
                override fun onSucc(t: String) {
                    toast("提交成功!")
                    finish()
                }
            })
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }

    override fun onBackPressed() {
        if(typeDialog?.isShowing == true){
            typeDialog?.dismiss()
        }else{
            super.onBackPressed()
        }
    }
}
