/*
 * Account settings screen that links to the phone-change, password-change and account-deletion
 * screens and shows the current login phone. The phone is read from the shared EcgApp.userInfo,
 * which ChangeMobileActivity updates on success.
 */
package com.daltario.ecg.ui.set

import android.os.Bundle
import com.lxj.androidktx.core.appendClickSpan
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.startActivity
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import kotlinx.android.synthetic.main.activity_account_mgr.*
import net.torberex.library.base.ui.BaseActivity

class AccountMgrActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_account_mgr
    }

    override fun initView(savedInstanceState: Bundle?) {

        mChangeMobileBtn.click {
            startActivity<ChangeMobileActivity>()
        }

        mChangePswBtn.click {
            startActivity<ChangePswActivity>()
        }

        // The plain prompt is appended first, so the clickable deletion link comes right after it
        // in the same text view.
        mDelBtn.append("不想继续使用安康星了？")
        mDelBtn.appendClickSpan("注销账号", 0xFF637BB7.toInt(), true) {
            startActivity<DeleteUserActivity>()
        }

    }

    override fun onResume() {
        // The phone is set here rather than in initView so the new number shows on return from a
        // successful phone change; the !! throws if userInfo is null.
        super.onResume()
        mMobileTv.text = EcgApp.userInfo!!.loginPhone
    }

}
