/*
 * A two-step phone change: the user requests an SMS code for the typed number, then submits the
 * number and the typed code to Apis.setPhone. On success the cached EcgApp.userInfo gets the new
 * number in both phone fields and the screen closes. Both requests are bound to the activity
 * lifecycle and show a loading dialog while they run.
 */
package com.daltario.ecg.ui.set

import android.os.Bundle
import com.blankj.utilcode.util.RegexUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toast
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.SendSmsData
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_change_mobile.*
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.widgets.PhoneTextWatcher

class ChangeMobileActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_change_mobile
    }

    var code = "0"

    override fun initView(savedInstanceState: Bundle?) {

        mMobileEt.addTextChangedListener(PhoneTextWatcher(mMobileEt))

        mVcodeBtn.click {
            // Spaces are stripped before validation, so a formatted entry like "138 0000 0000" is
            // checked and sent as 13800000000.
            val phone = mMobileEt.text.toString().replace(" ","")
            if (phone.isEmpty()) {
                toast("手机号不能为空")
                return@click
            }

            if (!RegexUtils.isMobileSimple(phone)) {
                toast("手机号格式不正确")
                return@click
            }
            Apis.sendSms(phone).bindToLifecycle(this).subscribe(object :RxSubscriber<SendSmsData>(
                context,getLoading("正在发送..")) {
                override fun onSucc(t: SendSmsData) {
                    // The countdown starts only after the server reports success, so a failed send
                    // leaves the button usable.
                    mVcodeBtn.startCountDown()
                    toast("验证码已发送")
                    code = t.sms
                }
            })
        }


        mSubmitBtn.click {
            submit()
        }
    }

    private fun submit() {
        val phone = mMobileEt.text.toString().replace(" ","")
        // This local code is the text the user typed and hides the code field inside submit.
        val code = mVCodeEt.text.toString()

        if (code.isEmpty()) {
            toast("验证码不能为空!")
            return
        }

        Apis.setPhone(phone,code).bindToLifecycle(this).subscribe(object :RxSubscriber<String>(context,getLoading()) {
            override fun onSucc(t: String) {
                toast("手机号码更换成功")
                // Both phone and loginPhone are updated so AccountMgrActivity shows the new number
                // when it resumes.
                EcgApp.userInfo?.phone = phone
                EcgApp.userInfo?.loginPhone = phone
                finish()
            }
        })

    }
}
