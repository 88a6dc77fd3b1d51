/*
 * Exercises the report screens and the buying of doctor analysis and membership against the test
 * server: the report list with paging and refresh, the auto and doctor PDFs, the report detail
 * chat and the ECG part upload. seedReport puts a recording straight into the server's state and
 * completes its upload so that the server makes the record. buy orders through the app's
 * createOrder API and marks the order paid on the server. Screens are opened through open so that
 * ReportsBase's teardown can destroy them and put back PayVM's shared Alipay answer. Waits poll
 * the main looper while server replies come from other threads.
 */
package com.daltario.ecg

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltario.ecg.api.Apis
import com.daltario.ecg.bean.UserInfo
import com.daltario.ecg.ui.heartcheck.data.DataListActivity
import com.daltario.ecg.ui.heartcheck.data.ReportInfoActivity
import com.daltario.ecg.ui.heartcheck.data.ReportListFragment
import com.daltario.ecg.ui.heartcheck.data.ReportPdfActivity
import com.daltario.ecg.ui.heartcheck.ecg.EcgPartActivity
import com.daltario.ecg.ui.home.MyDoctorActivity
import com.daltario.ecg.ui.home.MyEquityListActivity
import com.daltario.ecg.ui.main.WebVipActivity
import com.lxj.androidktx.pay.AliPayResult
import com.lxj.androidktx.pay.PayVM
import com.qmuiteam.qmui.widget.QMUITabSegment
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import net.torberex.library.base.widgets.HeaderBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.server.DataFile
import standin.server.Record
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/**
 * Base64 text decoded into the image file the ECG part screen shows.
 */
private const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="

private val app get() = RuntimeEnvironment.getApplication()

/** The user's recording on recorder [mac], ended after an hour and uploaded as the device jobs make it: its report is made with the automatic analysis. */
private fun seedReport(user: UserInfo, static: Boolean = false, mac: String = "D7BD0404D475"): Record = synchronized(server.state) {
    // Locked on the server's state so no server thread changes files or records in between, and
    // records.last() is the record completeUpload made.
    val s = server.state
    // Two fresh ids: one for the file, one inside its device file name; static maps to 1, dynamic
    // to 0.
    val f = DataFile(s.nextId(), mac, user.customer_id, user.id, "F${s.nextId()}.ecg", if (static) 1 else 0)
    // 3 600 000 ms is one hour, shown as "1小时0分钟0秒" in the list and detail.
    f.end = f.start + 3_600_000
    s.files += f
    server.completeUpload(mac, f.devfilename)
    s.records.last()
}

/** The user buys [goodsId] through the app's order call and the payment provider reports it paid. */
private fun buy(goodsId: String) = server.pay(Apis.createOrder(goodsId).await()["data"].asJsonObject["orderId"].asString)

/** The row at [position], laid out as the screen shows it. */
private fun RecyclerView.row(position: Int): View {
    // Measured exactly 1080 by 6000 and laid out without a window, so rows get view holders; a
    // position not laid out gives null and the !! fails.
    scrollToPosition(position)
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 6000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * Only for views that are RecyclerViews; anything else fails the cast.
 */
private fun <T : View> View.at(position: Int, id: Int): T = (this as RecyclerView).row(position).findViewById(id)

/** The report list of tab [tab] (0 dynamic, 1 static). */
private fun DataListActivity.list(tab: Int): RecyclerView = mStack[tab].requireView().findViewById(R.id.mListView)

/** Screens a test opened, destroyed after it: PayVM's observers stay with the screens that are alive. */
private val opened = mutableListOf<ActivityController<*>>()

private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
    Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

private fun openReports(static: Boolean = false, rows: Int = 1): DataListActivity {
    val screen = open(DataListActivity::class.java, Intent(app, DataListActivity::class.java).putExtra("toStatic", static))
    // With rows = 0 the condition holds at once, after a single idle of the looper.
    waitUntil { screen.list(if (static) 1 else 0).adapter!!.itemCount >= rows }
    return screen
}

/** The dynamic list takes one tap a second. */
private fun tap(view: View) {
    // 1 050 ms of real time, over the one second the list waits between taps; performClick returns
    // true only when a click listener ran.
    Thread.sleep(1_050)
    assertTrue(view.performClick())
}

private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

/**
 * Removes the intent it returns, so each started screen can be read once.
 */
private fun nextScreen(): Intent? = shadowOf(app).nextStartedActivity

private fun awaitScreen(): Intent {
    var next: Intent? = null
    // The intent is kept as it is taken, since a second call would return the next one or null.
    waitUntil { nextScreen()?.also { next = it } != null }
    return next!!
}

private fun <T : View> popup(id: Int): T {
    // Only a dialog that is showing and holds the view counts; the view is then read from that
    // dialog.
    waitUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(id) != null }
    return ShadowDialog.getLatestDialog().findViewById(id)
}

private fun toast(text: String) = waitUntil { ShadowToast.showedToast(text) }

/**
 * Advances the looper clock, so delayed work such as the chat's 10 s poll runs.
 */
private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

abstract class ReportsBase {
    protected lateinit var user: UserInfo

    @Before
    fun setUp() {
        // Reset before signIn, which registers the default phone on the fresh state.
        server.reset()
        user = signIn()
        //the phone has the X5 document core that ReportPdfActivity shows PDFs with
        EcgApp::class.java.getDeclaredField("isX5").apply { isAccessible = true }.setBoolean(null, true)
    }

    @After
    fun tearDown() {
        // runCatching keeps one screen's failing teardown from skipping the rest.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        //payment answers are kept by PayVM: leave the stand-in's unpaid ones for the next test
        PayVM.aliPayData.value = AliPayResult("4000")
    }
}

/** Reports list, page, open; the analysis PDF arrives on disk; an ECG part is saved with a sound note. */
@RunWith(EcgTestRunner::class)
class ReportsTest : ReportsBase() {

    @Test
    fun reportsListPageAndAnalysisPdfArrives() {
        // Twelve dynamic reports and one static one.
        repeat(12) { seedReport(user) }
        val static = seedReport(user, static = true)
        // The first page holds ten rows.
        val screen = openReports(rows = 10)
        val list = screen.list(0)
        // Laying out row 9, the last of the page, makes the list ask for the next page, which
        // brings it to all 12.
        list.row(9)
        waitUntil { list.adapter!!.itemCount == 12 }
        assertEquals("自动报告分析完成", text(list.row(0), R.id.mReportStateTv))
        assertEquals("1小时0分钟0秒", text(list.row(0), R.id.mReportLongTv))
        assertEquals("购买专家分析", text(list.row(0), R.id.mApplyToDocBtn))

        //pull to refresh loads the first page again
        val asked = server.state.calls.count { it.endsWith("app/record/list") }
        // Refreshing asks the server once more and leaves only the first ten rows.
        val refresh = screen.mStack[0].requireView().findViewById<CoolRefreshView>(R.id.mRefreshView)
        refresh.setRefreshing(true)
        waitUntil { !refresh.isRefreshing }
        assertEquals(asked + 1, server.state.calls.count { it.endsWith("app/record/list") })
        assertEquals(10, list.adapter!!.itemCount)

        tap(list.at(0, R.id.mGetAutoReportBtn))
        val pdf = awaitScreen()
        assertEquals(ReportPdfActivity::class.java.name, pdf.component!!.className)
        val report = (screen.mStack[0] as ReportListFragment).adapter.getItem(0)!!
        assertTrue(pdf.getStringExtra("url")!!.endsWith("/upload/report/${report.id}-auto.pdf"))
        val viewer = open(ReportPdfActivity::class.java, pdf)
        // Saved in the external cache dir under the report name and its creation time formatted
        // yyyyMMddHHmmss.
        val file = File(app.externalCacheDir, "${report.name}_${SimpleDateFormat("yyyyMMddHHmmss").format(Date(report.fileCreateTime))}.pdf")
        // Done once the file has bytes and the download dialog is hidden.
        waitUntil { file.length() > 0 && !viewer.downloadLoading.isShowing }
        assertTrue(file.readText().startsWith("%PDF") && file.readText().contains("ECG report ${report.id} auto"))
        assertEquals("分享", viewer.findViewById<HeaderBar>(R.id.mHeaderBar).rightTv.text.toString())

        //the static tab lists the static report; its wave PDF opens from the row
        screen.findViewById<QMUITabSegment>(R.id.mTabSegment).selectTab(1)
        waitUntil { screen.list(1).adapter?.itemCount == 1 }
        screen.list(1).at<View>(0, R.id.helTip).performClick()
        assertTrue(nextScreen()!!.getStringExtra("url")!!.endsWith("/upload/report/${static.id}-wave.pdf"))
    }

    @Test
    fun reportDetailShowsAutoReportAndConsultsTheDoctor() {
        val record = seedReport(user)
        // The goods bought give the consultation its one time, which the consult below spends.
        buy("G6001")
        val list = openReports().list(0)
        tap(list.at(0, R.id.mViewAutoReportBtn))
        val detail = open(ReportInfoActivity::class.java, awaitScreen())
        assertEquals("1小时0分钟0秒", text(detail.window.decorView, R.id.mLongTimeTv))
        waitUntil { text(detail.window.decorView, R.id.mFileTv) == "(自动分析)${record.name}.pdf" }
        assertEquals("咨询将扣除服务权益1次，是否确认咨询。", popup<TextView>(R.id.tv_content).text.toString())
        popup<View>(R.id.tv_confirm).performClick()
        // The detail's id is filled once the server has opened the consultation.
        waitUntil { detail.id.isNotEmpty() }
        val consult = server.state.consults.single()
        assertEquals(record.id, consult.record_id)
        assertEquals(0, server.state.accounts.getValue(user.customer_id).stock.getValue("6").left)

        detail.findViewById<EditText>(R.id.mContentEt).setText("胸闷是怎么回事")
        detail.findViewById<View>(R.id.mSendBtn).performClick()
        // The message has reached the server before the doctor's reply is added.
        waitUntil { consult.msgs.any { it.content == "胸闷是怎么回事" } }
        server.reply(consult.id, "建议复查动态心电")
        //the chat is asked for again every 10 s
        waitUntil { idle(1); detail.adapter.data.any { it.content == "建议复查动态心电" } }

        detail.findViewById<HeaderBar>(R.id.mHeaderBar).rightTv.performClick()
        // Ending the session: the header's right text, then the confirm button.
        popup<View>(R.id.tv_confirm).performClick()
        waitUntil { detail.isFinishing }
        assertTrue(consult.ended)
        assertEquals("已结束会话", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun doctorReportRowOpensDoctorPdfAndHealthAdvice() {
        val record = seedReport(user)
        // The doctor's advice text is shown both in the help pop and as the PDF intent's message.
        server.finishReport(record.id, "窦性心律，建议规律作息")
        val list = openReports().list(0)
        assertEquals("专家分析完成", text(list.row(0), R.id.mReportStateTv))
        assertEquals("获取医师报告", text(list.row(0), R.id.mApplyToDocBtn))
        assertEquals(View.VISIBLE, list.at<View>(0, R.id.helTip).visibility)
        tap(list.at(0, R.id.helTip))
        assertEquals("窦性心律，建议规律作息", popup<TextView>(android.R.id.message).text.toString())

        tap(list.at(0, R.id.mApplyToDocBtn))
        val pdf = awaitScreen()
        assertTrue(pdf.getStringExtra("url")!!.endsWith("/upload/report/${record.id}-doctor.pdf"))
        assertEquals("窦性心律，建议规律作息", pdf.getStringExtra("message"))
    }

    /** What the dynamic list's state layout shows in place of the list. */
    private fun shown(screen: DataListActivity): TextView? {
        // The fragment view's parent holds the state views; singleOrNull gives null when none or
        // more than one is visible.
        val state = screen.mStack[0].requireView().parent as ViewGroup
        return (0 until state.childCount).map { state.getChildAt(it) }.singleOrNull { it.visibility == View.VISIBLE } as? TextView
    }

    @Test
    fun emptyAndFailedListsShowTheirStateAndRetry() {
        val empty = openReports(rows = 0)
        waitUntil { shown(empty)?.text?.toString() == "暂无数据" }

        //a list the server refuses shows the error view; a tap on it asks again
        seedReport(user)
        // Another customer_id makes the server refuse the list with the toast awaited below.
        EcgApp.userInfo = user.copy(customer_id = "999")
        val failed = open(DataListActivity::class.java)
        toast("无权查看该用户")
        // Restored before the retry, so the retried request succeeds.
        EcgApp.userInfo = user
        assertEquals("加载失败，点击重试", shown(failed)!!.text.toString())
        shown(failed)!!.performClick()
        waitUntil { failed.list(0).adapter!!.itemCount == 1 }
    }

    @Test
    fun ecgPartIsSentWithSoundAndNote() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val image = File(app.cacheDir, "ecg_part.png")
        val part = open(EcgPartActivity::class.java, Intent(app, EcgPartActivity::class.java).putExtra("imagePath", image.path))
        //the part image HeartCheckActivity saved (written after the screen shows it: decoding a file for an ImageView needs java.io opened to Robolectric)
        image.writeBytes(java.util.Base64.getDecoder().decode(PNG))
        // The first tap on mChangeBtn comes before the record button is pressed; the second comes
        // after the audio file exists.
        part.findViewById<View>(R.id.mChangeBtn).performClick()
        val record = part.findViewById<View>(R.id.mRecordBtn)
        // Down and up share one time, a press with no hold.
        val t = SystemClock.uptimeMillis()
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals(View.VISIBLE, part.findViewById<View>(R.id.rlyVoice).visibility)
        File(part.audioPath).writeBytes("#!AMR\n".toByteArray()) //what the microphone recorded
        part.findViewById<View>(R.id.mChangeBtn).performClick()
        part.findViewById<EditText>(R.id.mContentEt).setText("运动后胸闷")
        part.findViewById<View>(R.id.mSendBtn).performClick()
        popup<View>(android.R.id.button1).performClick()
        waitUntil { server.state.experts.isNotEmpty() }
        val sent = server.state.experts.single()
        assertEquals("运动后胸闷", sent.content)
        assertEquals("病情", sent.type)
        // The image went to the picture uploads, and the audio path is a temporary upload whose
        // stored bytes are checked next.
        assertTrue(sent.imagePath.contains("/upload/pictures/") && sent.audioPath.startsWith("/data/uploadFileTemp/"))
        assertEquals("#!AMR\n", String(server.state.uploads.getValue(sent.audioPath)))
        toast("提交成功")
        assertTrue(part.isFinishing)
    }
}

/** A doctor's analysis is bought (goods pop, order, payment unpaid until paid) and the report sent to a doctor. */
@RunWith(EcgTestRunner::class)
class ReportPayTest : ReportsBase() {

    @Test
    fun analysisBoughtPaidAndReportSentToDoctor() {
        val record = seedReport(user)
        val list = openReports().list(0)
        tap(list.at(0, R.id.mApplyToDocBtn))
        // The goods pop offers two items; the second is picked.
        val goods = popup<RecyclerView>(R.id.mGoodsList)
        assertEquals(2, goods.adapter!!.itemCount)
        goods.row(1).performClick()
        // Row 1 of the pay list, the row ContentKit.payBy uses for Alipay.
        popup<RecyclerView>(R.id.mPayList).row(1).performClick()
        PayVM.aliPayData.value = AliPayResult("6001") //to see the stand-in's answer come
        popup<View>(R.id.mBtnPay).performClick()
        // Waits until PayVM holds 4000, the unpaid answer, in place of the 6001 set above.
        waitUntil { PayVM.aliPayData.value?.resultStatus == "4000" }
        val order = server.state.orders.values.single()
        // The order is for G2002 and still unpaid ("0").
        assertEquals("G2002" to "0", order.goodsId to order.orderStatus)
        assertTrue(server.state.calls.contains("/YLAPI/Api/util/pay/aliOrder"))

        //Alipay tells the app it is paid; the app asks the server until the provider has told it too
        PayVM.aliPayData.postValue(AliPayResult("9000"))
        // payReturns fills once the app asks the server about the payment; only then is the order
        // marked paid.
        waitUntil { server.state.payReturns.isNotEmpty() }
        server.pay(order.orderId)
        // Each pass advances the looper a second, so the app's repeated queries run.
        waitUntil { idle(1); ShadowToast.showedToast("尊敬的用户您好，您已成功购买专家分析报告服务") }
        waitUntil { text(list.row(0), R.id.mApplyToDocBtn) == "申请专家分析" }
        // Three times bought and none spent.
        assertEquals("剩余3次", text(list.row(0), R.id.mSurplusTimes))

        tap(list.at(0, R.id.mApplyToDocBtn))
        assertEquals("医生分析报告次数剩余3次,本次申请将扣除1次。", popup<TextView>(R.id.tv_content).text.toString())
        popup<View>(R.id.tv_confirm).performClick()
        toast("发送成功")
        assertEquals(3, record.recordStatus)
        // Sending spent one time: 3 become 2.
        assertEquals(2, server.state.accounts.getValue(user.customer_id).stock.getValue("2").left)
        waitUntil { text(list.row(0), R.id.mReportStateTv) == "专家分析中" }
    }

    @Test
    fun staticAnalysisByWechatIsUnpaidThenSentWithCardTimes() {
        val record = seedReport(user, static = true)
        val screen = openReports(static = true)
        val list = screen.list(1)
        assertEquals("购买医师分析", text(list.row(0), R.id.mApplyToDocBtn))
        // Cleared so the unavailable-WeChat toast awaited below can only come from this tap.
        ShadowToast.reset()
        list.at<View>(0, R.id.mApplyToDocBtn).performClick()
        // Row 0 of the pay list is WeChat, the one paid with.
        assertEquals("微信支付", text(popup<RecyclerView>(R.id.mPayList).row(0), R.id.tv_text))
        popup<View>(R.id.mBtnPay).performClick()
        toast("微信支付不可用")
        val order = server.state.orders.values.single()
        assertEquals("G5001" to "0", order.goodsId to order.orderStatus)
        // Nothing is credited while the order is unpaid.
        assertTrue(server.state.accounts.getValue(user.customer_id).stock.isEmpty())

        //times bought and a member card: the user picks which to spend
        server.pay(order.orderId)
        buy("G4601")
        // Refreshing the static tab shows the times bought plus the card's.
        screen.mStack[1].requireView().findViewById<CoolRefreshView>(R.id.mRefreshView).setRefreshing(true)
        waitUntil { text(list.row(0), R.id.mSurplusTimes) == "剩余13次" }
        list.at<View>(0, R.id.mApplyToDocBtn).performClick()
        // The card is chosen over the times bought: the card's entry drops to 11 and stock "5"
        // keeps its one time.
        popup<View>(R.id.mCheckVipBtn).performClick()
        popup<View>(R.id.tv_confirm).performClick()
        toast("发送成功")
        assertEquals(3, record.recordStatus)
        assertEquals(11, server.state.accounts.getValue(user.customer_id).cards.single().left[19])
        assertEquals(1, server.state.accounts.getValue(user.customer_id).stock.getValue("5").left)
    }

    @Test
    fun chargedRecorderSendsAtOnceAndRefusedSendingSaysSo() {
        // The report on D476 is sent on the tap with no confirmation and no stock spent.
        val charged = seedReport(user, mac = "D7BD0404D476")
        val list = openReports().list(0)
        tap(list.at(0, R.id.mApplyToDocBtn))
        toast("发送成功")
        assertEquals(3, charged.recordStatus)
        assertTrue(server.state.accounts.getValue(user.customer_id).stock.isEmpty())

        //the one time left is spent on another report (on another phone) before the user confirms
        val other = seedReport(user)
        val elsewhere = seedReport(user)
        buy("G2001")
        val screen = openReports(rows = 3)
        // The one time bought is spent through the API before the user confirms on the list.
        Apis.sendReportToDoc(elsewhere.id, "0").await()
        // The row of "other" is searched for, as the test does not rely on the list's order.
        val row = (0..2).first { (screen.mStack[0] as ReportListFragment).adapter.getItem(it)!!.id == other.id }
        tap(screen.list(0).at(row, R.id.mApplyToDocBtn))
        popup<View>(R.id.tv_confirm).performClick()
        toast("申请分析失败")
        // The refused report ends with status 8.
        assertEquals(8, other.recordStatus)
    }

    @Test
    fun askDoctorNeedsMembershipAndMemberPaysThroughBasePayActivity() {
        val screen = openReports(rows = 0)
        screen.findViewById<View>(R.id.mToAscDoc).performClick()
        assertEquals("您还未成为会员，请开通会员，体验专属权益！立即开通", popup<TextView>(R.id.tv_content).text.toString())
        popup<View>(R.id.tv_confirm).performClick()
        val vip = awaitScreen()
        assertEquals(WebVipActivity::class.java.name, vip.component!!.className)
        // The member page is the server's /h5/vip.html.
        assertEquals(server.baseUrl + "/h5/vip.html", vip.getStringExtra("url"))

        //the member page asks to pay for a card: order, pay list, Alipay answers unpaid
        val web = open(WebVipActivity::class.java, vip)
        // Depth-first search of the view tree for the first WebView.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The page's JavaScript interface registered as "webPay", called directly as the page
        // would call it.
        val page = shadowOf(find(web.window.decorView)!!).getJavascriptInterface("webPay") as WebVipActivity.WebVipPayInterface
        // "46" leads to an order for G4601, as asserted below.
        page.vipPay("46")
        popup<RecyclerView>(R.id.mPayList).row(1).performClick()
        // Paying for a card shows only the pay list, not the goods list.
        assertEquals(View.GONE, popup<View>(R.id.mGoodsListRoot).visibility)
        popup<View>(R.id.mBtnPay).performClick()
        toast("您申请的会员未付款成功，请重新支付。")
        val order = server.state.orders.values.single()
        assertEquals("G4601", order.goodsId)

        PayVM.aliPayData.postValue(AliPayResult("9000"))
        // The app has asked the server about this order before it is marked paid.
        waitUntil { server.state.payReturns.contains(order.orderId) }
        server.pay(order.orderId)
        waitUntil { idle(1); ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.iv_confirm) != null }
        // Confirming the success dialog opens the equity list; the card is then marked used ("1").
        popup<View>(R.id.iv_confirm).performClick()
        assertEquals(MyEquityListActivity::class.java.name, awaitScreen().component!!.className)
        assertEquals("1", server.state.accounts.getValue(user.customer_id).cards.single().isUsed)

        //a member asking a doctor goes to the consultation
        screen.findViewById<View>(R.id.mToAscDoc).performClick()
        // Now a member, the user goes straight to the doctor screen, without the membership pop.
        assertEquals(MyDoctorActivity::class.java.name, awaitScreen().component!!.className)
    }
}
