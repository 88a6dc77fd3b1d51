/*
 * Exercises the account screens the way a user would. The top-level helpers type into and tap
 * views by id, find a view by its exact text, and wait for toasts or the next started activity.
 * AccountTest uses them to register by SMS code, log in by password or by code, log out, reset or
 * change the password, change the phone number and delete the account. Codes are read back from
 * server.smsCodes once the send toast has appeared, and outcomes are checked on screen, in
 * EcgApp.userInfo and in server.state (accounts, tokens and recorded call paths).
 */
package com.daltario.ecg.ui.account

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.daltario.ecg.EcgApp
import com.daltario.ecg.EcgTestRunner
import com.daltario.ecg.R
import com.daltario.ecg.server
import com.daltario.ecg.signIn
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.ui.set.AccountMgrActivity
import com.daltario.ecg.ui.set.ChangeMobileActivity
import com.daltario.ecg.ui.set.ChangePswActivity
import com.daltario.ecg.ui.set.DeleteUserActivity
import com.daltario.ecg.ui.set.DeleteUserSureActivity
import com.daltario.ecg.ui.set.SetActivity
import com.daltario.ecg.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

// Shared by the account and personal-information tests: a user's hands on the screens.
internal val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Looks the view up as a TextView, so EditText ids work too; an id missing from the layout makes
 * setText fail with a NullPointerException.
 */
internal fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
internal fun Activity.click(id: Int) = findViewById<View>(id).performClick()
/**
 * Depth-first search. It returns the view itself when it is a TextView whose text equals text
 * exactly; otherwise it returns the first match among a ViewGroup's children in child order, or
 * null when no descendant matches.
 */
internal fun View.withText(text: String): View? = if (this is TextView && this.text.toString() == text) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }
/** Taps the row or button reading [text] in the latest dialog. */
internal fun tapInDialog(text: String) = ShadowDialog.getLatestDialog().window!!.decorView.withText(text)!!.performClick()
/** Whether a toast [text] was shown since the last ShadowToast.reset() (the Umeng SDK may toast after it). */
internal fun shown(text: String) = ShadowToast.showedToast(text)
/**
 * Consumes the next started intent, so two calls in a row give the second start or null.
 */
internal fun nextScreen(): Intent? = shadowOf(app).nextStartedActivity
/**
 * Polls until an activity start appears and keeps the consumed intent in i. The condition is true
 * only after i has been set, so the final !! holds once the wait returns.
 */
internal fun awaitScreen(): Intent { var i: Intent? = null; waitUntil { nextScreen()?.also { i = it } != null }; return i!! }
/** Waits for the server's answer to reach the screen: the toast [text]. */
internal fun awaitToast(text: String) = waitUntil { shown(text) }

/** Register, log in and out, reset the password, manage the account. */
@RunWith(EcgTestRunner::class)
class AccountTest {

    @Before
    fun setUp() {
        server.reset()
        ShadowToast.reset()
        // Zeroes the static lastSendTime so each test starts with no earlier send recorded; a
        // static keeps its value across tests run in one JVM.
        DeleteUserSureActivity.lastSendTime = 0
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    private fun openLogin(byCode: Boolean = false) = Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
        // Every login path taps mRuleBtn first. For byCode, the tab labelled 免密登录 is then found by
        // its text through withText and tapped.
        click(R.id.mRuleBtn)
        if (byCode) findViewById<View>(R.id.mTabSegment).withText("免密登录")!!.performClick()
    }

    /** The code tab: asks the stand-in for a code and types the one it sent. */
    private fun LoginActivity.typeSmsCode(phone: String) {
        type(R.id.mPhoneEt, phone)
        // Toasts are cleared before the send, so awaitToast can only be satisfied by this send's
        // toast and not by an earlier one.
        ShadowToast.reset()
        click(R.id.mVcodeBySmsBtn)
        awaitToast("验证码已发送")
        // Types the code the server recorded for this phone; getValue throws if no code was sent
        // to it.
        type(R.id.mVCodeEt, server.smsCodes.getValue(phone))
    }

    /**
     * Registers through the code tab. A phone with no account leads from the code login to
     * SetPswActivity, and entering the password twice leads to the screen whose intent is
     * returned.
     */
    private fun register(phone: String, password: String): Intent {
        openLogin(byCode = true).run {
            typeSmsCode(phone)
            click(R.id.mLoginBtn)
        }
        // Robolectric does not start activities by itself, so each started intent is built into
        // the next screen by hand. The same pattern repeats at every screen change below.
        val setPsw = Robolectric.buildActivity(SetPswActivity::class.java, awaitScreen()).setup().get()
        setPsw.type(R.id.mPswEt, password)
        setPsw.type(R.id.mPswEt2, password)
        setPsw.click(R.id.mOkBtn)
        return awaitScreen()
    }

    private fun loginByPassword(phone: String, password: String) = openLogin().apply {
        type(R.id.mPhoneEt, phone)
        type(R.id.mPswEt, password)
        click(R.id.mLoginBtn)
    }

    /**
     * Null when the server has no account for phone.
     */
    private fun passwordOf(phone: String) = server.state.account(phone)?.passWord

    @Test
    fun registerBySmsCodeLandsLoggedInOnMain() {
        val main = register("13900000002", "abc123")
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("abc123", passwordOf("13900000002"))
        val user = EcgApp.userInfo!!
        assertEquals(server.state.account("13900000002")!!.customer_id, user.customer_id)
        assertEquals("13900000002", user.loginPhone)
        // The token the app stored must be one the server issued and still holds.
        assertTrue(server.state.tokens.containsKey(user.token))
    }

    @Test
    fun registerRefusesShortOrUnequalPasswords() {
        // The screen is opened directly with the isReg, phone and code extras, so the refusals are
        // checked without sending an SMS first.
        val reg = Intent(app, SetPswActivity::class.java).putExtra("isReg", true).putExtra("phone", "13900000002").putExtra("code", "0000")
        val setPsw = Robolectric.buildActivity(SetPswActivity::class.java, reg).setup().get()
        // The first pair has five characters, one short of the six the message asks for. The
        // second pair differs only in its last character.
        for ((p1, p2, message) in listOf(Triple("abc12", "abc12", "请输入6位以上的密码"), Triple("abc123", "abc124", "两次密码输入不一致"))) {
            setPsw.type(R.id.mPswEt, p1)
            setPsw.type(R.id.mPswEt2, p2)
            setPsw.click(R.id.mOkBtn)
            assertTrue(shown(message))
        }
        // Neither refusal may reach the server: no recorded call path ends in /register, and no
        // screen was started.
        assertFalse(server.state.calls.any { it.endsWith("/register") })
        assertNull(nextScreen())
    }

    @Test
    fun logInByPasswordKeptAcrossRestartThenLogOut() {
        server.register("13800000001", "123456", "张三")
        val login = loginByPassword("13800000001", "123456")
        assertEquals(MainActivity::class.java.name, awaitScreen().component?.className)
        assertTrue(login.isFinishing)
        val user = EcgApp.userInfo!!
        assertEquals("张三", user.name)
        assertEquals(server.state.account("13800000001")!!.info.id, user.id)
        //restart: a new Application reads the stored login
        val restarted = EcgApp()
        // A fresh EcgApp is attached to the existing base context through Application.attach by
        // reflection, and then onCreate runs. The login it restores can therefore come only from
        // what was stored, and it must equal the user read before.
        ReflectionHelpers.callInstanceMethod<Any>(Application::class.java, restarted, "attach", ClassParameter.from(Context::class.java, app.baseContext))
        restarted.onCreate()
        assertEquals(user, EcgApp.userInfo)

        Robolectric.buildActivity(SetActivity::class.java).setup().get().click(R.id.mLogoutBtn)
        // button1 is the positive button of the logout confirm dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        assertEquals(LoginActivity::class.java.name, awaitScreen().component?.className)
        assertNull(EcgApp.userInfo)
        // Logout must also remove the token on the server side.
        assertFalse(server.state.tokens.containsKey(user.token))
    }

    @Test
    fun logInBySmsCodeOfARegisteredPhone() {
        server.register("13800000001", "123456", "张三")
        openLogin(byCode = true).run {
            typeSmsCode("13800000001")
            click(R.id.mLoginBtn)
        }
        assertEquals(MainActivity::class.java.name, awaitScreen().component?.className)
        assertEquals("张三", EcgApp.userInfo?.name)
        assertTrue(server.state.calls.contains("/YLAPI/Api/app/customer/loginByCode"))
    }

    @Test
    fun loginRefusalsShowTheirMessageAndStay() {
        server.register("13800000001", "123456")
        // Each row holds a phone, a password and the expected toast. A wrong password, an empty
        // phone, a seven-digit phone and an empty password each keep the login screen open.
        for ((phone, password, message) in listOf(
            Triple("13800000001", "654321", "账号或密码错误"),
            Triple("", "123456", "手机号不能为空"), Triple("1380000", "123456", "手机号格式不正确"), Triple("13800000001", "", "密码不能为空")
        )) {
            ShadowToast.reset()
            val login = loginByPassword(phone, password)
            awaitToast(message)
            assertFalse(login.isFinishing)
        }
        // On the code tab, logging in with no code, and then with a one-digit wrong code after a
        // real one was sent, must both keep the screen open.
        openLogin(byCode = true).run {
            type(R.id.mPhoneEt, "13800000001")
            click(R.id.mLoginBtn)
            assertTrue(shown("验证码不能为空"))
            typeSmsCode("13800000001")
            type(R.id.mVCodeEt, "1")
            click(R.id.mLoginBtn)
            assertTrue(shown("验证码输入有误"))
            assertFalse(isFinishing)
        }
        assertNull(nextScreen())
        assertNull(EcgApp.userInfo)
    }

    @Test
    fun anExpiredLoginIsLoggedOut() {
        signIn()
        // Clearing every token makes the stored login unknown to the server. The next
        // authenticated call, here a password change, is expected to send the user back to login
        // with the expired message and to clear userInfo.
        server.state.tokens.clear()
        Robolectric.buildActivity(ChangePswActivity::class.java).setup().get().run {
            type(R.id.mOldPswEt, "123456")
            type(R.id.mPass1Et, "abcdef")
            type(R.id.mPass2Et, "abcdef")
            click(R.id.mSubmitBtn)
        }
        assertEquals(LoginActivity::class.java.name, awaitScreen().component?.className)
        assertTrue(shown("登录已失效，请重新登录"))
        assertNull(EcgApp.userInfo)
    }

    /**
     * Opens the reset screen and requests a code for phone, waiting for the sent toast before the
     * caller types the code.
     */
    private fun openReset(phone: String) = Robolectric.buildActivity(ResetPswActivity::class.java).setup().get().apply {
        type(R.id.mPhoneEt, phone)
        ShadowToast.reset()
        click(R.id.mVcodeBySmsBtn)
        awaitToast("验证码已发送")
    }

    @Test
    fun resetPasswordThenOnlyTheNewOneLogsIn() {
        server.register("13800000001", "123456")
        val reset = openReset("13800000001")
        reset.type(R.id.mVCodeEt, server.smsCodes.getValue("13800000001"))
        reset.type(R.id.mPswEt, "newpass1")
        reset.click(R.id.mSubmitBtn)
        awaitToast("重置密码成功")
        assertTrue(reset.isFinishing)
        loginByPassword("13800000001", "123456")
        awaitToast("账号或密码错误")
        loginByPassword("13800000001", "newpass1")
        assertEquals(MainActivity::class.java.name, awaitScreen().component?.className)
    }

    @Test
    fun resetRefusesAShortPassword() {
        server.register("13800000001", "123456")
        openReset("13800000001").run {
            type(R.id.mVCodeEt, server.smsCodes.getValue("13800000001"))
            type(R.id.mPswEt, "abc")
            // A three-character password leaves submit disabled, so no reset request can be made.
            assertFalse(findViewById<View>(R.id.mSubmitBtn).isEnabled)
        }
    }

    @Test
    fun changePasswordAndMobileLandOnTheServer() {
        signIn("13800000001", "123456")
        // The controller is kept, not just the activity, so that pause().resume() later can
        // refresh the shown number.
        val mgr = Robolectric.buildActivity(AccountMgrActivity::class.java).setup()
        assertEquals("13800000001", mgr.get().findViewById<TextView>(R.id.mMobileTv).text.toString())

        mgr.get().click(R.id.mChangePswBtn)
        val changePsw = Robolectric.buildActivity(ChangePswActivity::class.java, awaitScreen()).setup().get()
        // A wrong old password comes first: the screen must stay open, and only the retry with the
        // right one may change the stored password.
        changePsw.type(R.id.mOldPswEt, "000000")
        changePsw.type(R.id.mPass1Et, "abcdef")
        changePsw.type(R.id.mPass2Et, "abcdef")
        changePsw.click(R.id.mSubmitBtn)
        awaitToast("原密码错误")
        assertFalse(changePsw.isFinishing)
        changePsw.type(R.id.mOldPswEt, "123456")
        changePsw.click(R.id.mSubmitBtn)
        awaitToast("密码修改成功，请牢记")
        assertTrue(changePsw.isFinishing)
        assertEquals("abcdef", passwordOf("13800000001"))

        mgr.get().click(R.id.mChangeMobileBtn)
        val changeMobile = Robolectric.buildActivity(ChangeMobileActivity::class.java, awaitScreen()).setup().get()
        changeMobile.type(R.id.mMobileEt, "13700000003")
        changeMobile.click(R.id.mVcodeBtn)
        awaitToast("验证码已发送")
        changeMobile.type(R.id.mVCodeEt, server.smsCodes.getValue("13700000003"))
        changeMobile.click(R.id.mSubmitBtn)
        awaitToast("手机号码更换成功")
        assertTrue(changeMobile.isFinishing)
        // Changing the mobile moves the account: the old phone has no account left, and the new
        // phone keeps the password set above.
        assertNull(server.state.account("13800000001"))
        assertEquals("abcdef", passwordOf("13700000003"))
        mgr.pause().resume()
        assertEquals("13700000003", mgr.get().findViewById<TextView>(R.id.mMobileTv).text.toString())
    }

    @Test
    fun changePasswordRefusesUnequalPasswords() {
        signIn("13800000001", "123456")
        Robolectric.buildActivity(ChangePswActivity::class.java).setup().get().run {
            type(R.id.mOldPswEt, "123456")
            type(R.id.mPass1Et, "abcdef")
            type(R.id.mPass2Et, "abcdeg")
            click(R.id.mSubmitBtn)
            assertTrue(shown("两次输入的密码不一致"))
        }
        assertEquals("123456", passwordOf("13800000001"))
    }

    @Test
    fun deleteAccountLogsOutAndThePhoneRegistersAgain() {
        signIn("13800000001", "123456")
        val mgr = Robolectric.buildActivity(AccountMgrActivity::class.java).setup().get()
        val link = mgr.findViewById<TextView>(R.id.mDelBtn)
        (link.text as Spanned).run { getSpans(0, length, ClickableSpan::class.java).single().onClick(link) }
        val delete = Robolectric.buildActivity(DeleteUserActivity::class.java, awaitScreen()).setup().get()
        // Next stays disabled until the rule checkbox is tapped.
        assertFalse(delete.findViewById<View>(R.id.mNextBtn).isEnabled)
        delete.click(R.id.mRuleBtn)
        delete.click(R.id.mNextBtn)
        val sure = Robolectric.buildActivity(DeleteUserSureActivity::class.java, awaitScreen()).setup().get()
        // The confirm screen sends the code itself when opened, so the toast is awaited without
        // tapping any send button.
        awaitToast("验证码已发送")
        sure.type(R.id.mCodeEt, server.smsCodes.getValue("13800000001"))
        sure.click(R.id.mSubmitBtn)
        assertEquals(LoginActivity::class.java.name, awaitScreen().component?.className)
        assertTrue(shown("注销成功"))
        assertNull(EcgApp.userInfo)
        assertNull(server.state.account("13800000001"))

        // After deletion, the same phone must be able to register afresh.
        assertEquals(MainActivity::class.java.name, register("13800000001", "abc123").component?.className)
        assertNotNull(server.state.account("13800000001"))
    }
}
