/*
 * Confirms account deletion with an SMS code. On open it shows the logged-in user's masked phone
 * number, then either resumes the resend countdown or sends a fresh code. Submitting posts the
 * entered code to the delete-user call; on success it shows a toast and logs the app out. The
 * companion's lastSendTime is shared by every instance and is set only in sendSms's success
 * callback, so reopening the screen within a minute continues the countdown instead of sending
 * again.
 */
package com.daltario.ecg.ui.set

import android.os.Bundle
import android.text.InputFilter
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toast
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.SendSmsData
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_delete_user_sure.*
import net.torberex.library.base.ext.enable
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading

class DeleteUserSureActivity : BaseActivity() {

    companion object {
        /**
         * Epoch milliseconds of the last successful send; the initial zero makes the elapsed time
         * huge, so the first opening always takes the send branch.
         */
        var lastSendTime = 0L
        /**
         * Takes two %s arguments, filled with the first three and the last four characters of the
         * login phone.
         */
        const val TIP = "您正在进行注销操作，为保证账户安全\n已将手机验证码发送至\n%s****%s，请注意查收"
    }

    var code = ""

    override fun initView(savedInstanceState: Bundle?) {

        mCodeEt.filters = arrayOf(InputFilter.LengthFilter(4))
        // Submit is enabled only when exactly four characters are entered, which matches the
        // length filter above.
        mSubmitBtn.enable(mCodeEt){mCodeEt.text.length == 4}

        mSubmitBtn.click {
            submit()
        }

        EcgApp.userInfo?.let {
            mMobileTv.text = String.format(TIP,it.loginPhone.take(3),it.loginPhone.takeLast(4))
        }

        mVcodeBtn.setCountDownText("%ss后可重新获取")
        mVcodeBtn.click {
            sendSms()
        }

        // Resume a running countdown if a code was sent less than a minute ago, otherwise send one now
        mVcodeBtn.post {
            // Whole seconds since the last send; for example, a send 15 s ago gives timeDiff 15,
            // so the countdown resumes at 59 - 15 = 44.
            val timeDiff = (System.currentTimeMillis() - lastSendTime)/1000
            if (timeDiff < 60){
                mVcodeBtn.setCurrTime(59 - timeDiff.toInt())
                mVcodeBtn.startCountDown()
            }else{
                sendSms()
            }
        }
    }

    private fun submit() {
        Apis.deleteUser(mCodeEt.text.toString())
                .bindToLifecycle(this)
                .subscribe(object :RxSubscriber<String>(this,getLoading()){
                    override fun onSucc(t: String) {
                        toast("注销成功")
                        EcgApp.logOut()
                    }
                })
    }

    private fun sendSms() {
        // Requires a logged-in user, because the !! throws if userInfo is null.
        Apis.sendSms(EcgApp.userInfo!!.loginPhone)
                .bindToLifecycle(this)
                .subscribe(object :RxSubscriber<SendSmsData>(context,getLoading("正在发送..")){
                    override fun onSucc(t: SendSmsData) {
                        lastSendTime = System.currentTimeMillis()
                        mVcodeBtn.setCurrTime(60)
                        mVcodeBtn.startCountDown()
                        toast("验证码已发送")
                        code = t.sms
                    }
                })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_delete_user_sure
    }
}
