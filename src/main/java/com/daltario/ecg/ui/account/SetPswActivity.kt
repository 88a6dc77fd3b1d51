/*
 * Screen where the user types a password twice and, after local checks, either finishes
 * registration or changes the existing password, depending on the isReg intent extra. The click
 * handler checks both fields, then reg or updatePsw reads the first field again and calls Apis.
 * Registration chains two requests: reg logs in with the returned token and id, then getUserInfo
 * fetches the full profile, logs in again with it and opens MainActivity. Each request is bound to
 * this activity's lifecycle and shows the dialog from getLoading.
 */
package com.daltario.ecg.ui.account

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.toast
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.LoginData
import com.daltario.ecg.bean.UserInfo
import com.daltario.ecg.ui.main.MainActivity
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity

class SetPswActivity : BaseActivity() {
    override fun initView(savedInstanceState: Bundle?) {

        find<TextView>(R.id.mOkBtn).click {
            val psw = find<EditText>(R.id.mPswEt).text.toString()
            val psw2 = find<EditText>(R.id.mPswEt2).text.toString()

            // A password shorter than six characters is rejected (five characters fails, six
            // passes); the second field only has to be non-empty here, since the equality check
            // below catches any other mismatch.
            if (psw.isEmpty() || psw2.isEmpty() || psw.length<6) {
                toast("请输入6位以上的密码")
                return@click
            }
            if (psw != psw2) {
                toast("两次密码输入不一致")
                return@click
            }
            // Without the isReg extra, the default false picks the password-change path.
            if (intent.getBooleanExtra("isReg", false)) {
                reg()
            } else {
                updatePsw()
            }
        }
    }

    private fun updatePsw() {
        val psw = find<EditText>(R.id.mPswEt).text.toString()
        Apis.setPsw(psw).bindToLifecycle(this).subscribe(object : RxSubscriber<String>(context, getLoading()) {
            override fun onSucc(t: String) {
                toast("修改用户登录密码成功")
                finish()
            }
        })
    }

    private fun reg() {
        // Both extras must be present, or the !! below throws before any request is sent.
        val tel = intent.getStringExtra("phone")
        val code = intent.getStringExtra("code")
        val psw = find<EditText>(R.id.mPswEt).text.toString()
        Apis.reg(tel!!, psw, code!!).bindToLifecycle(this).subscribe(object : RxSubscriber<LoginData>(context, getLoading()) {
            override fun onSucc(t: LoginData) {
                //将token 放入 获取用户信息里
                EcgApp.logIn(UserInfo(token = t.token, id = t.id))
                // The first logIn holds only token and id; this follow-up request replaces it with
                // the full profile.
                getUserInfo(t.customerInfo_id, t.token)
            }
        })
    }

    fun getUserInfo(uid: String, token: String) {//自动登录完成后需要获取用户信息
        Apis.updateUserInfo(uid).bindToLifecycle(this).subscribe(object : RxSubscriber<UserInfo>(context, getLoading()) {
            override fun onSucc(t: UserInfo) {
                //登录成功后存入用户信息
                t.token = token
                EcgApp.logIn(t)
                startActivity<MainActivity>()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setpsw
    }

}
