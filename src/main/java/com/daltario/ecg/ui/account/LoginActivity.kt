/*
 * Drives a login screen with two modes, password login and SMS-code login, selected by a tab
 * strip. initView styles the system bars, builds the tabs, then wires the inputs. The tab listener
 * stores the chosen index in curTab, which both switchView and doLogin read. Sending a code and
 * logging in strip spaces from the phone number and check it against a simple mobile pattern
 * before calling Apis. Network results go to subscriber objects that receive this activity, and
 * the login button first passes through a phone-permission request.
 */
package com.daltario.ecg.ui.account

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.RegexUtils
import com.gyf.immersionbar.ImmersionBar
import com.lxj.androidktx.core.appendClickSpan
import com.lxj.androidktx.core.appendColorSpan
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.visible
import com.qmuiteam.qmui.widget.QMUITabSegment
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.ui.WebViewActivity
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import net.torberex.library.base.ext.enable
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.widgets.DefaultTextWatcher
import net.torberex.library.base.widgets.PhoneTextWatcher
import net.torberex.library.base.widgets.VerifyButton
import org.jetbrains.anko.startActivity

class LoginActivity : BaseActivity() {

    /**
     * Public and initially empty; in code-login mode doLogin requires the typed code to equal this
     * value exactly before contacting the server.
     */
    var smsCode = ""

    override fun initView(savedInstanceState: Bundle?) {
        ImmersionBar.with(this).statusBarColor(R.color.colorPrimary)
            .navigationBarColor(R.color.colorNavigation)
            .autoDarkModeEnable(true)
            .fitsSystemWindows(true)
            .init()

        initTabs()
        initViews()
        // Umeng is initialised here only while no device token is stored yet.
        if (EcgApp.device_tokens.isNullOrEmpty())
            EcgApp.initUmeng()
    }

    /**
     * Selected tab index: 0 shows the password inputs, and any other value shows the SMS-code
     * inputs and takes the code branch in doLogin. It starts at 1 until the tab listener
     * overwrites it.
     */
    private var curTab = 1

    private fun initTabs() {
        // reset clears earlier tabs so that calling initTabs again does not add the two tabs
        // twice.
        mTabSegment.reset()
        mTabSegment.addTab(QMUITabSegment.Tab("密码登录"))
        mTabSegment.addTab(QMUITabSegment.Tab("免密登录"))

        mTabSegment.setTabTextSize(AdaptScreenUtils.pt2Px(20f))
        mTabSegment.setTypefaceProvider(TabTypefaceProvider())

        mTabSegment.setDefaultNormalColor(0xFF919191.toInt())
        mTabSegment.setDefaultSelectedColor(0xFF000000.toInt())

        mTabSegment.setIndicatorWidthAdjustContent(false)

        mTabSegment.addOnTabSelectedListener(
            object : QMUITabSegment.OnTabSelectedListener {
                override fun onTabSelected(index: Int) {
                    curTab = index
                    switchView()
                }

                override fun onTabUnselected(index: Int) {

                }

                override fun onTabReselected(index: Int) {

                }

                override fun onDoubleTap(index: Int) {

                }
            })

        // The tab data is applied before the first tab is selected.
        mTabSegment.notifyDataChanged()
        mTabSegment.selectTab(0)
    }

    private fun initViews() {

        // The phone field can contain spaces, so every reader of it strips them with replace
        // before validating.
        mPhoneEt.addTextChangedListener(PhoneTextWatcher(mPhoneEt))
        mPhoneEt.addTextChangedListener(object : DefaultTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // An empty field is shown at 17 in the default normal typeface, and any text
                // switches it to 36 in the bundled DIN font.
                if (mPhoneEt.text.isNullOrEmpty()) {
                    mPhoneEt.textSize = 17f
                    mPhoneEt.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                } else {
                    mPhoneEt.textSize = 36f
                    mPhoneEt.typeface = Typeface.createFromAsset(
                        assets,
                        "font/DIN Alternate Bold.ttf"
                    )//设置字体
                }
            }
        })

        mVCodeEt.addTextChangedListener(object : DefaultTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (mVCodeEt.text.isNullOrEmpty()) {
                    mVCodeEt.textSize = 17f
                    mVCodeEt.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                } else {
                    mVCodeEt.textSize = 36f
                    mVCodeEt.typeface = Typeface.createFromAsset(
                        assets,
                        "font/DIN Alternate Bold.ttf"
                    )//设置字体
                }
            }
        })

        // The send-code button is enabled only while the space-stripped phone text passes
        // isMobileSimple, for example when "138 0013 8000" is reduced to its 11 digits.
        mVcodeBySmsBtn
            .enable(mPhoneEt) {
                !mPhoneEt.text.isNullOrEmpty() && RegexUtils.isMobileSimple(
                    mPhoneEt.text.toString().replace(" ", "")
                )
            }
        mVcodeBySmsBtn
            .click {
                // This only asks the VerifyButton to start its send flow. sendSms is registered as
                // its verify callback and calls resetCounter when it rejects the number.
                mVcodeBySmsBtn.requestSendVerifyNumber()
            }
        mVcodeBySmsBtn.setOnVerifyBtnClick(object : VerifyButton.OnVerifyBtnClick {
            override fun onClick() {
                sendSms()
            }
        })


        mPswEt.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
        // The selected state means the password is visible. Changing inputType can move the
        // cursor, so setSelection puts it back at the end of the trimmed text.
        mPswControlBtn.click {
            if (it.isSelected) {
                it.isSelected = false
                mPswEt.inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
                mPswEt.setSelection(
                    mPswEt.text.toString().trim().length
                )
                mPswControlBtn.setImageResource(R.drawable.icon_login_ciphertext)
            } else {
                it.isSelected = true
                mPswControlBtn.setImageResource(R.drawable.icon_login_clear)
                mPswEt.inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                mPswEt.setSelection(
                    mPswEt.text.toString().trim().length
                )
            }
        }


        // Login is gated on the PHONE permission, and LoginPermissionCallback receives this
        // activity to act on the result.
        mLoginBtn.click {
            PermissionUtils.permission(PermissionConstants.PHONE)
                .callback(LoginPermissionCallback(this@LoginActivity))
                .request()
        }


        // Builds the agreement sentence from grey plain spans and two blue clickable spans, each
        // opening its rule page in WebViewActivity.
        mRuleTv
            .appendColorSpan("我已认真阅读、理解并同意《", 0xFF666666.toInt())
            .appendClickSpan(
                "用户服务协议",
                0xFF637BB7.toInt()
            ) {
                WebViewActivity.startRule1(this@LoginActivity)
            }
            .appendColorSpan("》和《", 0xFF666666.toInt())
            .appendClickSpan(
                "隐私政策条款",
                0xFF637BB7.toInt()
            ) {
                WebViewActivity.startRule2(this@LoginActivity)
            }
            .append("》")

        // The login button follows the agreement checkbox, so it is enabled only while the box is
        // checked.
        mRuleBtn
            .setOnCheckedChangeListener { buttonView, isChecked ->
                mLoginBtn.isEnabled = isChecked
            }

        mResetPswBtn.click {
            startActivity<ResetPswActivity>()
        }
    }

    /**
     * Runs the SDK setup on the main dispatcher in a fresh MainScope that is not tied to this
     * activity's lifecycle. It passes the application context, and it initialises X5 only when
     * isX5Succ reports false.
     */
    fun initSdk() {
        MainScope().launch(Dispatchers.Main) {
            EcgApp.initCrashReport(context.applicationContext)

            EcgApp.initBle(context.applicationContext)

            if (!EcgApp.isX5Succ()) {
                EcgApp.initX5()
            }
            EcgApp.initUmeng()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    /**
     * Shows the password row and reset link for tab 0, and otherwise shows the code row and the
     * send-code button.
     */
    private fun switchView() {
        if (curTab == 0) {
            mVcodeBySmsBtn.gone()
            mPswRoot.visible()
            mResetPswBtn.visible()
            mVCodeRoot.gone()
        } else {
            mVcodeBySmsBtn.visible()
            mPswRoot.gone()
            mResetPswBtn.gone()
            mVCodeRoot.visible()
        }
    }

    /**
     * Validates the number in the same order as doLogin, then sends it with a loading dialog. The
     * request is bound to this activity's lifecycle.
     */
    private fun sendSms() {
        val mobile = mPhoneEt.text.toString().replace(" ", "")

        if (mobile.isEmpty()) {
            mVcodeBySmsBtn.resetCounter()
            toast("手机号不能为空")
            return
        }

        if (!RegexUtils.isMobileSimple(mobile)) {
            mVcodeBySmsBtn.resetCounter()
            toast("手机号格式不正确")
            return
        }

        Apis.sendSms(mobile)
            .bindToLifecycle(this)
            .subscribe(SendSmsSubscriber(this, context, getLoading("正在发送..")))
    }

    /**
     * Phone and code are stripped of spaces but the password is used as typed. For example, tab 1
     * with code "1234" proceeds only if smsCode is "1234", and then it calls checkMobile rather
     * than a login endpoint.
     */
    fun doLogin(){

        val mobile = mPhoneEt.text.toString().replace(" ", "")
        val sms_code = mVCodeEt.text.toString().replace(" ", "")
        val login_psd = mPswEt.text.toString()

        if (mobile.isEmpty()) {
            toast("手机号不能为空")
            return
        }

        if (!RegexUtils.isMobileSimple(mobile)) {
            toast("手机号格式不正确")
            return
        }

        if (curTab == 1) {
            if(sms_code.isEmpty()){
                toast("验证码不能为空")
                return
            }

            // This check runs locally against the stored smsCode, so a mismatch stops the flow
            // before any request is made.
            if(sms_code != smsCode) {
                toast("验证码输入有误")
                return
            }

            Apis.checkMobile(mobile)
                .bindToLifecycle(this)
                .subscribe(
                    DoLoginSubscriber(
                        this, mobile, sms_code, context,
                        getLoading()
                    )
                )
        } else {
            if(login_psd.isEmpty()){
                toast("密码不能为空")
                return
            }

            Apis.loginByPass(mobile, login_psd).bindToLifecycle(this)
                .subscribe(
                    LoginSubscriber(this, context, getLoading("正在登录"))
                )
        }
    }

    /**
     * Passes userId and token along to UserInfoSubscriber, which handles the updateUserInfo result
     * with this activity and a loading dialog.
     */
    fun getUserInfo(userId: String, token: String) {
        Apis.updateUserInfo(userId).bindToLifecycle(this)
            .subscribe(
                UserInfoSubscriber(
                    userId, token, this, context,
                    getLoading()
                )
            )
    }
}
