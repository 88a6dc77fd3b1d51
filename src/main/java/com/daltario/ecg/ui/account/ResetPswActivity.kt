/*
 * Drives a password-reset screen where the user enters a phone number, requests an SMS
 * verification code, types a new password and submits all three to the server. Text watchers
 * switch each input between a plain empty look and a large bold font. Predicates tied to the
 * inputs decide when the SMS and submit buttons are enabled. The phone number has its spaces
 * stripped before the mobile check and before both requests. A successful reset closes the screen.
 */
package com.daltario.ecg.ui.account

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import com.blankj.utilcode.util.RegexUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toast
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.SendSmsData
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_resetpsw.*
import net.torberex.library.base.ext.enable
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.widgets.DefaultTextWatcher
import net.torberex.library.base.widgets.PhoneTextWatcher

class ResetPswActivity : BaseActivity() {

    override fun initView(savedInstanceState: Bundle?) {
        mPhoneEt.addTextChangedListener(PhoneTextWatcher(mPhoneEt))
        // An empty field shows 17sp text in the normal typeface. Any content switches it to 36sp
        // in the bundled DIN font, which is loaded from assets again on every text change.
        mPhoneEt.addTextChangedListener(object : DefaultTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (mPhoneEt.text.isNullOrEmpty()) {
                    mPhoneEt.textSize = 17f
                    mPhoneEt.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                } else {
                    mPhoneEt.textSize = 36f
                    mPhoneEt.typeface = Typeface.createFromAsset(assets, "font/DIN Alternate Bold.ttf")
                }
            }
        })
        // The code field uses the same empty/filled restyling as the phone field.
        mVCodeEt.addTextChangedListener(object : DefaultTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (mVCodeEt.text.isNullOrEmpty()) {
                    mVCodeEt.textSize = 17f
                    mVCodeEt.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                } else {
                    mVCodeEt.textSize = 36f
                    mVCodeEt.typeface = Typeface.createFromAsset(assets, "font/DIN Alternate Bold.ttf")
                }
            }
        })
        // Caps the new password at 20 characters, and isEnable requires at least 6, giving a 6 to
        // 20 range. Assigning filters replaces any filters the field already had.
        mPswEt.filters = arrayOf(InputFilter.LengthFilter(20))
        // The password field uses the same empty/filled restyling as the other two inputs.
        mPswEt.addTextChangedListener(object : DefaultTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (mPswEt.text.isNullOrEmpty()) {
                    mPswEt.textSize = 17f
                    mPswEt.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                } else {
                    mPswEt.textSize = 36f
                    mPswEt.typeface = Typeface.createFromAsset(assets, "font/DIN Alternate Bold.ttf")
                }
            }
        })
        // The code button is enabled only when the number is non-empty and passes the simple
        // mobile check after spaces are removed. For example, "138 0013 8000" is checked as
        // "13800138000".
        mVcodeBySmsBtn.enable(mPhoneEt) {
            if (mPhoneEt.text.isNullOrEmpty())
                false
            else
                RegexUtils.isMobileSimple(mPhoneEt.text.toString().replace(" ", ""))
        }

        mVcodeBySmsBtn.click { sendSms() }


        // The password starts hidden. The toggle below flips to the visible variation and back,
        // using the button's selected state to track the current mode.
        mPswEt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        mPswControlBtn.click {
            if (it.isSelected) {
                it.isSelected = false
                mPswEt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // Puts the cursor at the length of the trimmed text, so with leading or trailing
                // spaces it lands short of the true end.
                mPswEt.setSelection(mPswEt.text.toString().trim().length)
                mPswControlBtn.setImageResource(R.drawable.icon_login_ciphertext)
            } else {
                it.isSelected = true
                mPswControlBtn.setImageResource(R.drawable.icon_login_clear)
                mPswEt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                mPswEt.setSelection(mPswEt.text.toString().trim().length)
            }
        }
        // The same check is attached to each of the three fields so that editing any one of them
        // can re-evaluate it.
        mSubmitBtn.enable(mPhoneEt) { isEnable() }
        mSubmitBtn.enable(mVCodeEt) { isEnable() }
        mSubmitBtn.enable(mPswEt) { isEnable() }
        mSubmitBtn.click { submit() }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_resetpsw
    }


    /**
     * Returns true only when all three fields are filled and the password has at least 6
     * characters. The phone format is not checked here.
     */
    private fun isEnable(): Boolean {
        return !mPhoneEt.text.isNullOrEmpty() && !mVCodeEt.text.isNullOrEmpty() && !mPswEt.text.isNullOrEmpty() && mPswEt.text.length >= 6
    }

    private fun sendSms() {
        val phone = mPhoneEt.text.toString().replace(" ", "")
        // bindToLifecycle ties the request to this activity's lifecycle. The countdown and toast
        // run only on success.
        Apis.sendSms(phone).bindToLifecycle(this)
            .subscribe(object : RxSubscriber<SendSmsData>(context, getLoading("正在发送..")) {
                override fun onSucc(t: SendSmsData) {
                    mVcodeBySmsBtn.startCountDown()
                    toast("验证码已发送")
                }
            })
    }

    private fun submit() {
        val phone = mPhoneEt.text.toString().replace(" ", "")
        val vcode = mVCodeEt.text.toString()
        val psw = mPswEt.text.toString()
        // The arguments go in the order phone, password, code, which differs from the on-screen
        // order. The activity finishes only after the server confirms the reset.
        Apis.findPsw(phone, psw, vcode).bindToLifecycle(this)
            .subscribe(object : RxSubscriber<String>(this@ResetPswActivity, getLoading()) {
                override fun onSucc(t: String) {
                    toast("重置密码成功")
                    finish()
                }
            })
    }
}
