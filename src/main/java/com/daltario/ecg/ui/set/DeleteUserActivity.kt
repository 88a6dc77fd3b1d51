/*
 * First step of account deletion. It shows an agreement line whose linked title opens the deletion
 * rules through WebViewActivity.startRule4. The next button is enabled only while the agreement
 * box is checked and then opens DeleteUserSureActivity.
 */
package com.daltario.ecg.ui.set

import android.os.Bundle
import com.lxj.androidktx.core.appendClickSpan
import com.lxj.androidktx.core.appendColorSpan
import com.lxj.androidktx.core.click
import com.daltario.ecg.R
import com.daltario.ecg.ui.WebViewActivity
import kotlinx.android.synthetic.main.activity_delete_user.*
import net.torberex.library.base.ui.BaseActivity
import org.jetbrains.anko.startActivity

class DeleteUserActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_delete_user
    }

    override fun initView(savedInstanceState: Bundle?) {

        // The spans are chained so the grey prefix, the clickable title and the closing bracket
        // form one line.
        mRuleTv.appendColorSpan("我已认真阅读、理解并同意《", 0xFF666666.toInt())
            .appendClickSpan("用户注销协议", 0xFF637BB7.toInt()) {
                WebViewActivity.startRule4(this)
            }
            .append("》")

        // The next button follows the check state each time it changes, so unchecking disables it
        // again.
        mRuleBtn.setOnCheckedChangeListener { buttonView, isChecked ->
            mNextBtn.isEnabled = isChecked
        }

        mNextBtn.click {
            startActivity<DeleteUserSureActivity>()
        }

    }
}
