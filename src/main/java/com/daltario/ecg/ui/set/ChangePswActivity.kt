/*
 * Password change form. The submit button's state is tied to each of the three fields through
 * enable, with isEnable as the condition, so it reacts to edits in any of them. Submit then checks
 * that the two new entries match before calling Apis.changePsw and closes the screen on success.
 */
package com.daltario.ecg.ui.set

import android.os.Bundle
import android.text.InputFilter
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toast
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_change_psw.*
import net.torberex.library.base.ext.enable
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading

class ChangePswActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_change_psw
    }

    override fun initView(savedInstanceState: Bundle?) {

        // Caps the new-password fields at 20 characters; the old-password field is not capped.
        val filters = arrayOf<InputFilter>(
            InputFilter.LengthFilter(20)
        )
        mPass1Et.filters = filters
        mPass2Et.filters = filters

        mSubmitBtn.enable(mOldPswEt) {
            isEnable()
        }

        mSubmitBtn.enable(mPass1Et) {
            isEnable()
        }

        mSubmitBtn.enable(mPass2Et) {
            isEnable()
        }

        mSubmitBtn.click {
            submit()
        }

    }

    /**
     * All three fields must be non-empty, and both new entries must be at least 6 characters. For
     * example, "abc123" twice passes, but "abc12" fails; the two entries are not compared here.
     */
    private fun isEnable(): Boolean{
        if (!mOldPswEt.text.isNullOrEmpty() && !mPass1Et.text.isNullOrEmpty() && !mPass2Et.text.isNullOrEmpty()
            &&  mPass1Et.text.length >=6 && mPass2Et.text.length >= 6) {
            return true
        }
        return false
    }

    private fun submit() {
        val oldPsw = mOldPswEt.text.toString()
        val psw = mPass1Et.text.toString()
        val psw2 = mPass2Et.text.toString()

        // The match check happens only on submit, so the button can be enabled while the entries
        // differ.
        if (psw != psw2) {
            toast("两次输入的密码不一致");
            return;
        }

        Apis.changePsw(oldPsw,psw).bindToLifecycle(this).subscribe(object :RxSubscriber<String>(context,getLoading()) {
            override fun onSucc(t: String) {
                toast("密码修改成功，请牢记")
                finish()
            }
        })



    }
}
