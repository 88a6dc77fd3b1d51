package com.daltario.ecg

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltario.ecg.bean.UserInfo
import com.daltario.ecg.utils.SharedPreferenceUtils
import com.lxj.androidktx.pay.AliPayResult
import com.lxj.androidktx.pay.PayVM
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Shared steps of the tests of news, messages, membership and the pharmacy role. */
object ContentKit {
    val app get() = RuntimeEnvironment.getApplication()

    /** A user who agreed to the privacy policy (BLE set up as after login) and is logged in; [info] fills the server's record first. */
    fun loggedIn(phone: String = "13800000001", roleType: String = "0", info: Map<String, String> = emptyMap()): UserInfo {
        // The server is reset before the account is registered, and info is merged into the
        // record's fields before signIn loads them.
        server.reset()
        SharedPreferenceUtils.setAgreePrivacyAgreement(true)
        EcgApp.initBle(app)
        server.register(phone).also { it.roleType = roleType; it.info.f += info }
        return signIn(phone)
    }

    /** Name, gender, birthday and hospital: what home's checks ask for. */
    val fullInfo = mapOf("name" to "张三", "gender" to "1", "birthday" to "1980-01-01", "hospital_id" to "H1001")

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Takes the intent off the queue; a missing start fails as an assertion, not a null error.
     */
    fun next(): Intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("no activity started")

    /**
     * Peeks without taking, so a following open() still gets the intent.
     */
    fun waitStarted() = waitUntil { shadowOf(app).peekNextStartedActivity() != null }

    /** The screen the last started intent names, opened as the system would. */
    fun <T : Activity> open(cls: Class<T>, intent: Intent = next()): T {
        if (intent.component?.className != cls.name) throw AssertionError("started ${intent.component?.className}, not ${cls.name}")
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun RecyclerView.row(i: Int): View {
        // No measure or layout here, unlike ConsultTest: the list must already be laid out in its
        // window.
        waitUntil { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun RecyclerView.click(i: Int) = row(i).performClick()

    /** The WebView a screen shows its page in. */
    fun webOf(a: Activity): WebView {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(a.window.decorView)!!
    }

    /** Clicks the row showing [text] in the latest dialog (AlertView sheets, XPopup lists). */
    fun clickInDialog(text: String) {
        fun find(v: View): View? = v.takeIf { it is TextView && it.text.toString() == text }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
    }

    fun <V : View> dialogView(id: Int): V = ShadowDialog.getLatestDialog().findViewById(id)

    /** A paid answer posted by a test stays in PayVM: leave the stand-in's unpaid one for the next test. */
    fun unpaid() {
        PayVM.aliPayData.value = AliPayResult("4000")
    }

    /** Pays in the open PayListPop by [way] ("支付宝支付" / "微信支付"). */
    fun payBy(way: String) {
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.mPayList) != null }
        val list = dialogView<RecyclerView>(R.id.mPayList)
        // Row 0 is WeChat; any other way is row 1.
        list.click(if (way == "微信支付") 0 else 1)
        dialogView<View>(R.id.mBtnPay).performClick()
    }
}
