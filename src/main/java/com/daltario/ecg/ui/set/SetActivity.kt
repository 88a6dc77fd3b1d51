/*
 * Settings screen whose buttons open account and root management, two web rule pages, a version
 * check and a logout flow. Logout asks for confirmation, calls the logout API bound to the
 * activity lifecycle, and clears app state on either outcome. The dialog is kept so the back key
 * can close it first.
 */
package com.daltario.ecg.ui.set

import android.os.Bundle
import com.lxj.androidktx.core.appendColorSpan
import com.lxj.androidktx.core.click
import com.lxj.xpopup.core.BasePopupView
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.ui.WebViewActivity
import com.daltario.ecg.ui.main.CheckVersionUtils
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_set.*
import net.torberex.library.base.ext.dialog
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import org.jetbrains.anko.startActivity

class SetActivity : BaseActivity() {

    /**
     * Holds the last confirmation dialog; it stays null until logout is first tapped, so earlier
     * back presses use the default behaviour.
     */
    private var logoutDialg: BasePopupView? = null

    override fun initView(savedInstanceState: Bundle?) {
        mAccountMgrBtn.click {
            startActivity<AccountMgrActivity>()
        }

        mRootMgrBtn.click {
            startActivity<RootMgrActivity>()
        }

        mRuleBtn.click {
            WebViewActivity.startRule1(this)
        }

        mPrivacyPolicyBtn.click {
            WebViewActivity.startRule2(this)
        }

        mLogoutBtn.click {
            showLogOutConfirmView()
        }

        checkVersion.click {
            CheckVersionUtils(this, true).checkVersion()
        }

        checkVersion.appendColorSpan("（当前版本v1.2.6）")
    }

    private fun showLogOutConfirmView() {
        logoutDialg = dialog("退出", "是否退出当前账号?") {
            // The request runs only after the user confirms, and bindToLifecycle ends the
            // subscription if the activity goes away first.
            Apis.logout()
                .bindToLifecycle(this)
                .subscribe(object : RxSubscriber<String>(context, getLoading()) {
                    override fun onSucc(t: String) {
                        super.onSucc(t)
                        EcgApp.logOut()
                    }

                    override fun onFail(code: Int, msg: String) {
                        super.onFail(code, msg)
                        //无论成功还是失败都当做成功即清空应用状态
                        EcgApp.logOut()
                    }
                })
        }
    }

    override fun onBackPressed() {
        // While the dialog shows, a back press only closes it; a later press leaves the screen.
        if (logoutDialg?.isShow == true) logoutDialg?.dismiss() else super.onBackPressed()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_set
    }
}
