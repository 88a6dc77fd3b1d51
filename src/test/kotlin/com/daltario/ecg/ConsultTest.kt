/*
 * Robolectric tests that drive the consultation, family-member, my-doctor and expert screens by
 * tapping views, and check both the UI and the records kept in server.state. Each flow follows the
 * intents the app starts: open() takes the next started intent, checks its target class and builds
 * that screen from it. back() sends a finished child's result to its parent, so a parent and child
 * screen can both stay alive. RecyclerView rows are read only after row() has measured and laid
 * out the list. setUp resets the shared server and PayVM values before each test, then looks up
 * the signed-in account used by the fixture helpers.
 */
package com.daltario.ecg

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.daltario.ecg.api.Apis
import com.daltario.ecg.ui.expert.ExpertDetailActivity
import com.daltario.ecg.ui.expert.ExpertListFragment
import com.daltario.ecg.ui.home.MyDoctorActivity
import com.daltario.ecg.ui.home.report.SelectReportActivity
import com.daltario.ecg.ui.inquiry.DoctorDetailActivity
import com.daltario.ecg.ui.inquiry.InquiryCreateActivity
import com.daltario.ecg.ui.inquiry.InquiryDetailActivity
import com.daltario.ecg.ui.inquiry.InquiryOrderDetailActivity
import com.daltario.ecg.ui.inquiry.InquiryOrderListActivity
import com.daltario.ecg.ui.inquiry.InquiryReportListActivity
import com.daltario.ecg.ui.inquiry.InquiryUserEditActivity
import com.daltario.ecg.ui.inquiry.InquiryUserListActivity
import com.daltario.ecg.ui.main.DoctorListFragment
import com.daltario.ecg.ui.main.MainActivity
import com.luck.picture.lib.PictureSelector
import com.qmuiteam.qmui.widget.QMUITabSegment
import com.luck.picture.lib.entity.LocalMedia
import com.lxj.androidktx.pay.AliPayResult
import com.lxj.androidktx.pay.PayVM
import com.lxj.androidktx.widget.SuperLayout
import java.io.File
import java.time.Duration
import net.torberex.library.base.widgets.HeaderBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.server.Account
import standin.server.DocInquiry
import standin.server.Info
import standin.server.Record
import standin.server.Stock

/** Consultation, my doctor, experts. */
@RunWith(EcgTestRunner::class)
class ConsultTest {
    /**
     * Account of the signed-in number in server state; fixtures take its customer_id, and tests
     * change its stock map in place.
     */
    private lateinit var me: Account

    @Before
    fun setUp() {
        // Reset first, so the single(), size and count checks below only see what this test adds.
        server.reset()
        PayVM.aliPayData.value = AliPayResult("6001") // no paid answer left over from another test
        PayVM.wxPayData.value = null
        signIn()
        EcgApp.initBle(RuntimeEnvironment.getApplication()) // as the login does
        // The !! fails setup if signIn left no account for this number in server state.
        me = server.state.account("13800000001")!!
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task due in that span; 50
     * ms lets posted work and short delays finish.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The next screen the app starts, opened with its intent. */
    private fun <T : Activity> open(cls: Class<T>): Pair<T, Intent> {
        // Checking the target class first stops the test at the right place when the app opens a
        // different screen.
        val i = started()
        assertEquals(cls.name, i.component?.className)
        // setup() runs the whole start-up with the app's own intent, so its extras reach the
        // screen; the intent is also returned so back() can match the result to it.
        return Robolectric.buildActivity(cls, i).setup().get() to i
    }

    private fun started(): Intent {
        var i: Intent? = null
        // Each nextStartedActivity call removes the intent it returns, so the intent is captured
        // inside the condition rather than fetched again afterwards.
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { i = it } != null }
        return i!!
    }

    /** [child] (started by [parent] with [i]) has finished: its result goes back to [parent]. */
    private fun back(parent: Activity, child: Activity, i: Intent) {
        // A finishing child has already called setResult, so resultCode and resultIntent are final
        // by the time they are read.
        waitUntil { child.isFinishing }
        // Calls the parent's onActivityResult for the request made with i; idle() then lets the
        // parent's reaction run.
        shadowOf(parent).receiveResult(i, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Sets the text directly: text watchers fire, but no key events are sent.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Row [pos] of a list, once it is there. */
    private fun RecyclerView.row(pos: Int): View {
        // Waits for the adapter to hold row pos; with no items it keeps waiting.
        waitUntil { (adapter?.itemCount ?: 0) > pos }
        // Robolectric does no layout of its own, and view holders only exist for laid-out rows, so
        // the list gets a fixed 1080×4000 frame. A row past that height has no holder, and the !!
        // below throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Collects text depth-first from every TextView, EditTexts included, without checking
     * visibility, so hidden views count as well.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun RecyclerView.rows(): List<View> {
        // Waits for a first row and lays the list out; only attached children come back, not every
        // adapter item.
        row(0)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun RecyclerView.texts() = rows().flatMap { it.texts() }

    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)

    /** [parent]'s button [btn] opens the list screen [cls] (list [list]); its first row is picked. */
    private fun pick(parent: Activity, btn: Int, cls: Class<out Activity>, list: Int) {
        // The child screen's result goes back to parent, so after this the parent shows row 0 as
        // its choice.
        parent.click(btn)
        val (a, i) = open(cls)
        a.list(list).row(0).performClick()
        back(parent, a, i)
    }

    /** The content of the popup (or dialog) shown last. */
    private fun popup(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Only the latest toast is compared, so an earlier toast with the same text does not count.
     */
    private fun toast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Stores a family member owned by the signed-in customer, with a fresh id, in infos so list
     * screens can load it; the edit test checks that gender stays "2".
     */
    private fun member(name: String, age: String) = Info(server.state.nextId(), me.customer_id, "1").also {
        it.name = name
        it.age = age
        it.gender = "2"
        server.state.infos[it.id] = it
    }

    /** Taps the row reading [text] of the latest dialog (an action sheet). */
    private fun choose(text: String) {
        // Depth-first search for the first TextView whose text equals text; the row is then tapped
        // and the looper idled so the sheet's handler runs.
        fun find(v: View): View? = if (v is TextView && v.text == text) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(popup())!!.performClick()
        idle()
    }

    /**
     * Adds a record owned by the signed-in customer, dated now, and returns it so its id can be
     * compared later.
     */
    private fun report() = Record(server.state.nextId(), "C0A1B2C3D4E5", "动态报告", 3600, System.currentTimeMillis(), false, me.customer_id)
        .also { server.state.records += it }

    @Test
    fun consultationCreatedRepliedListedAndCommented() {
        // The report made here is row 0 of the report pickers used later in this test.
        val rec = report()
        // the doctor tab (its tab button opens the VIP page; "index" 1 is how the app opens this tab)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("index", 1)).setup().get()
        idle()
        val tab = main.supportFragmentManager.fragments.first { it is DoctorListFragment }
        // The name assertion below shows which doctor row 2 holds.
        tab.requireView().findViewById<RecyclerView>(R.id.mListView).row(2).findViewById<View>(R.id.mCallTv).performClick()
        val (doctor) = open(DoctorDetailActivity::class.java)
        assertEquals("张敏", doctor.findViewById<TextView>(R.id.mNameTv).text)
        doctor.click(R.id.mEnterBtn)
        val (create) = open(InquiryCreateActivity::class.java)

        // the patient: a family member added and picked
        create.click(R.id.mUserNameTv)
        // In this fresh state the list gains exactly one member, so row 0 below is the one just
        // added.
        val (users, usersIntent) = open(InquiryUserListActivity::class.java)
        users.click(R.id.mAddBtn)
        val (edit, editIntent) = open(InquiryUserEditActivity::class.java)
        edit.type(R.id.mNameEt, "张三")
        edit.click(R.id.mSexView)
        // Picking this sheet row is what gives the gender "1" checked on the inquiry below.
        choose("男")
        edit.type(R.id.mAgeEt, "60")
        edit.click(R.id.mAddBtn)
        back(users, edit, editIntent)
        users.list(R.id.mList).row(0).performClick()
        back(create, users, usersIntent)
        assertEquals("张三", create.findViewById<TextView>(R.id.mUserNameTv).text)
        pick(create, R.id.mSelectReportBtn, InquiryReportListActivity::class.java, R.id.mListView)

        // an image from the gallery
        create.list(R.id.mImgs).row(0).findViewById<View>(R.id.btn_add).performClick()
        choose("相册")
        val picker = started()
        val png = File(create.cacheDir, "chest.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        // Sends the picker's result for a file in the cache, as PictureSelector packs it.
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(LocalMedia().apply { path = png.path })))
        idle()

        create.type(R.id.mContentEt, "胸闷两天")
        create.click(R.id.mCreateBtn)
        val (detail) = open(InquiryDetailActivity::class.java)
        // single() fails unless exactly one inquiry was created.
        val q = server.state.inquiries.single()
        assertEquals(listOf("张三", "1", "60", rec.id, "胸闷两天", "0"), listOf(q.info.name, q.info.gender, q.info.age, q.record_id, q.content, q.amount))
        // The first message's image key is among the uploads, so the image was uploaded before the
        // inquiry was created.
        assertTrue(server.state.uploads.containsKey(q.msgs[0].images.single()))
        waitUntil { detail.list(R.id.mListView).rows().any { it.findViewById<View>(R.id.mEcgImg)?.isShown == true } }
        // the doctor's page now leads to this inquiry
        doctor.click(R.id.mEnterBtn)
        assertEquals(q.id, open(InquiryDetailActivity::class.java).second.getStringExtra("id"))

        // replies both ways, and a report sent from the menu
        server.reply(q.id, "建议复查动态心电")
        detail.type(R.id.mContentEt, "好的，谢谢医生")
        detail.click(R.id.mSendBtn)
        waitUntil { q.msgs.size == 3 }
        assertEquals("好的，谢谢医生", q.msgs[2].content)
        waitUntil { detail.list(R.id.mListView).texts().contains("建议复查动态心电") }
        detail.click(R.id.mAddBtn)
        popup().findViewById<View>(R.id.mPopReport).performClick()
        val (reports, reportsIntent) = open(InquiryReportListActivity::class.java)
        reports.list(R.id.mListView).row(0).performClick()
        back(detail, reports, reportsIntent)
        waitUntil { q.msgs.size == 4 }
        assertEquals(rec.id, q.msgs[3].record_id)

        // the order listed; the doctor ends it; a comment from its record
        val orders = Robolectric.buildActivity(InquiryOrderListActivity::class.java).setup().get()
        val row = orders.list(R.id.mList).row(0)
        // A row's texts include the patient name and the status label.
        assertTrue(row.texts().containsAll(listOf("张三", "进行中")))
        row.performClick()
        val (order) = open(InquiryOrderDetailActivity::class.java)
        waitUntil { order.findViewById<SuperLayout>(R.id.mNameTv).rightTextView().text == "张三" }
        // The inquiry is ended on the server before the record opens, so the rows offer the
        // comment button.
        server.endInquiry(q.id)
        order.click(R.id.mRecordBtn)
        val rows = open(InquiryDetailActivity::class.java).first.list(R.id.mListView)
        waitUntil { rows.texts().contains("去评价") }
        // Takes the first row that has a comment button.
        rows.rows().firstNotNullOf { it.findViewById<View>(R.id.mCommentBtn) }.performClick()
        val pop = popup()
        pop.findViewById<RatingBar>(R.id.mRateBar).rating = 4f
        pop.findViewById<EditText>(R.id.mCommentEt).setText("医生很耐心")
        pop.findViewById<View>(R.id.mBtnSubmit).performClick()
        toast("评价成功")
        // The 4f rating arrives on the server as starLevel 4.
        assertEquals(listOf(4, "医生很耐心"), listOf(q.comment!!.starLevel, q.comment!!.content))
        waitUntil { rows.texts().contains("查看评价") }
    }

    @Test
    fun createAsksPatientReportAndDescriptionThenPaymentForAPaidDoctor() {
        // The member and the report give the two picker lists a row 0.
        member("李四", "50")
        report()
        // Built with doctorId and goodsId extras, as the doctor page passes them.
        val create = Robolectric.buildActivity(InquiryCreateActivity::class.java,
            Intent().putExtra("doctorId", "D1001").putExtra("goodsId", "G3001")).setup().get()
        // The checks run in order (patient, then report, then description), each showing its own
        // toast until it passes.
        create.click(R.id.mCreateBtn)
        toast("请选择咨询人")
        pick(create, R.id.mUserNameTv, InquiryUserListActivity::class.java, R.id.mList)
        create.click(R.id.mCreateBtn)
        toast("请选择报告")
        pick(create, R.id.mSelectReportBtn, InquiryReportListActivity::class.java, R.id.mListView)
        create.click(R.id.mCreateBtn)
        toast("请填写病情描述")
        // None of the refused attempts reached the server.
        assertTrue(server.state.calls.none { it.endsWith("addByDoc") })

        // a priced doctor: the server asks for payment; the order stays unpaid until the provider pays it
        create.type(R.id.mContentEt, "心悸")
        create.click(R.id.mCreateBtn)
        // Waits for both the create call and the payment popup.
        waitUntil { server.state.calls.any { it.endsWith("addByDoc") } && ShadowDialog.getLatestDialog()?.isShowing == true }
        val pop = popup()
        // Picks the second payment option.
        pop.findViewById<RecyclerView>(R.id.mPayList).row(1).performClick()
        pop.findViewById<View>(R.id.mBtnPay).performClick()
        waitUntil { PayVM.aliPayData.value?.resultStatus == "4000" } // the stand-in's unpaid answer has come
        idle()
        val order = server.state.orders.values.single()
        // The order carries the goods id from the intent and still has status "0"; no inquiry
        // exists yet.
        assertEquals(listOf("G3001", "0"), listOf(order.goodsId, order.orderStatus))
        assertTrue(server.state.inquiries.isEmpty())
        // The server marks the order paid before the app sees the success result, so the app's
        // follow-up finds it paid.
        server.pay(order.orderId)
        PayVM.aliPayData.postValue(AliPayResult("9000"))
        toast("支付成功")
        open(InquiryDetailActivity::class.java)
        val q = server.state.inquiries.single()
        // The inquiry records the picked member, an amount of "30" and the paid order.
        assertEquals(listOf("李四", "30", order.orderId), listOf(q.info.name, q.amount, q.orderId))
        // Restores the value setUp expects, so later tests start from the same payment state.
        PayVM.aliPayData.value = AliPayResult("6001")
    }

    @Test
    fun familyMemberEditedAndDeleted() {
        // Renames the user's own entry, so the check below shows the edit only touched the member.
        val own = server.state.infos.getValue(EcgApp.userInfo!!.id)
        own.name = "本人"
        val m = member("李四", "50")
        val users = Robolectric.buildActivity(InquiryUserListActivity::class.java).setup().get()
        users.list(R.id.mList).row(0).findViewById<View>(R.id.mEditBtn).performClick()
        val (edit, i) = open(InquiryUserEditActivity::class.java)
        // The edit screen opens filled with the member's current values.
        assertEquals("50", edit.findViewById<EditText>(R.id.mAgeEt).text.toString())
        edit.type(R.id.mNameEt, "李四四")
        edit.type(R.id.mAgeEt, "51")
        edit.click(R.id.mAddBtn)
        back(users, edit, i)
        // The shared Info object is changed in place; gender keeps the "2" set by member().
        assertEquals(listOf("李四四", "51", "2"), listOf(m.name, m.age, m.gender))
        assertEquals("本人", own.name)
        waitUntil { users.list(R.id.mList).texts().contains("李四四") }

        users.list(R.id.mList).row(0).findViewById<View>(R.id.mDelBtn).performClick()
        // button1 is the dialog's positive button.
        popup().findViewById<View>(android.R.id.button1).performClick()
        waitUntil { !server.state.infos.containsKey(m.id) }
        waitUntil { users.list(R.id.mList).adapter!!.itemCount == 0 }
    }

    /**
     * The consult added most recently.
     */
    private fun consult() = server.state.consults.last()

    @Test
    fun myDoctorConsultOpenedRepliedAndStopped() {
        // The key "6" entry left at 0 after opening shows the session used one unit.
        me.stock["6"] = Stock(1, 1)
        val a = Robolectric.buildActivity(MyDoctorActivity::class.java).setup().get()
        // Waits until the screen has taken up the consult the server created.
        waitUntil { server.state.consults.size == 1 && a.consultId == consult().id }
        val c = consult()
        assertEquals(0, me.stock["6"]!!.left)
        server.reply(c.id, "您好，请问哪里不舒服")
        a.type(R.id.mContentEt, "最近心慌")
        a.click(R.id.mSendBtn)
        waitUntil { c.msgs.any { it.content == "最近心慌" } }
        waitUntil { a.list(R.id.mListView).texts().containsAll(listOf("您好，请问哪里不舒服", "最近心慌")) }

        // the patient asks the doctor to call
        a.click(R.id.requestCall)
        toast("申请成功")
        // The call request is counted on the consult.
        assertEquals("1", c.noticeNum)

        // The header's right text ends the session after confirmation, closing the screen.
        a.findViewById<HeaderBar>(R.id.mHeaderBar).rightTv.performClick()
        popup().findViewById<View>(R.id.tv_confirm).performClick()
        toast("已结束会话")
        assertTrue(c.ended && a.isFinishing)
    }

    @Test
    fun myDoctorTimeUpOffersNextAndEndsWithoutRights() {
        // Two units: the first session uses one, and the time-up popup offers the other.
        me.stock["6"] = Stock(2, 2)
        val a = Robolectric.buildActivity(MyDoctorActivity::class.java).setup().get()
        // Each check first idles 1 s, so the timer can tick into its running state.
        waitUntil { idle(1000); a.findViewById<TextView>(R.id.textTime).text.startsWith("咨询中") }
        // the 15 minutes run out (Rx's periodic ticks drift under the paused clock: idle long enough for 900 of them)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(5))
        // After time runs out, the server session is ended and the popup offering the next session
        // appears.
        waitUntil { consult().ended && popup().findViewById<View>(R.id.imgOk) != null }
        assertTrue(popup().texts().contains("您还有1次问诊服务权益"))
        // Accepting starts a second consult at once.
        popup().findViewById<View>(R.id.imgOk).performClick()
        waitUntil { server.state.consults.size == 2 && a.consultId == consult().id }
        // Every session ended and one unit left, so the next screen has to ask before deducting.
        me.stock.getValue("6").left = 1
        server.state.consults.forEach { it.ended = true }

        // after an ended session, a new one is asked for first
        Robolectric.buildActivity(MyDoctorActivity::class.java).setup()
        waitUntil { popup().texts().contains("咨询将扣除服务权益1次，是否确认咨询。") }
        popup().findViewById<View>(R.id.tv_confirm).performClick()
        waitUntil { server.state.consults.size == 3 }
        // Ends the third session without restoring units, so none are left for the next screen.
        server.state.consults.forEach { it.ended = true }

        // without rights left the session shows ended and the VIP offer
        val c = Robolectric.buildActivity(MyDoctorActivity::class.java).setup().get()
        // Opening again shows the offer popup, an ended label and no input bar, and starts no
        // fourth consult.
        waitUntil { popup().findViewById<View>(R.id.iv_confirm) != null }
        assertEquals("咨询已结束", c.findViewById<TextView>(R.id.textTime).text.toString())
        assertEquals(View.GONE, c.findViewById<View>(R.id.linInput).visibility)
        assertEquals(3, server.state.consults.size)
    }

    @Test
    fun expertInquiryListedShownAndReplied() {
        val voice = File(RuntimeEnvironment.getApplication().cacheDir, "note.amr").apply { writeBytes(ByteArray(32)) }
        // Uploads the file and reads the stored path from data.filePath in the JSON reply.
        val audio = Apis.addSound(voice.path).await()["data"].asJsonObject["filePath"].asString
        Apis.addExpert("病情", "早搏较多", audioPath = audio).await()
        val e = server.state.experts.single()
        server.reply(e.id, "属于良性早搏")
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow adds the fragment at once, so its list can be found on the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, ExpertListFragment.instance()).commitNow()
        val list = host.findViewById<RecyclerView>(R.id.mListView)
        // The title is the kind in 【】 followed by the content.
        assertEquals("【病情】早搏较多", list.row(0).findViewById<TextView>(R.id.mTitleTv).text.toString())
        list.row(0).performClick()
        val (detail) = open(ExpertDetailActivity::class.java)
        val rows = detail.list(R.id.mListView)
        waitUntil { rows.texts().containsAll(listOf("早搏较多", "属于良性早搏")) }

        // the voice note plays from the server
        val url = server.baseUrl + audio.replace("data/uploadFileTemp", "imageSource")
        assertTrue(server.state.uploads.containsKey(audio))
        val row = rows.rows().first { it.findViewById<View>(R.id.rlyVoice).isShown }
        row.findViewById<View>(R.id.rlyVoice).performClick() // a source the player cannot take: nothing plays
        assertFalse(row.findViewById<View>(R.id.iconVoice).isSelected)
        // Registers this URL with a 1000 ms duration and no preparation delay, so the next tap
        // plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 0))
        row.findViewById<View>(R.id.rlyVoice).performClick()
        assertTrue(row.findViewById<View>(R.id.iconVoice).isSelected)
        // Two seconds outlast the clip, so playback finishes and the icon is no longer selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(row.findViewById<View>(R.id.iconVoice).isSelected)

        detail.click(R.id.mSendBtn) // nothing typed: nothing sent
        detail.type(R.id.mContentEt, "需要复查吗")
        detail.click(R.id.mSendBtn)
        toast("发送成功")
        // One addReply call in total shows the empty send made none.
        assertEquals(1, server.state.calls.count { it.endsWith("addReply") })
        assertEquals("需要复查吗", e.msgs.last().content)
        waitUntil { rows.texts().contains("需要复查吗") }
    }

    /** The lists of consultation and my doctor: a page that failed comes in when asked again; the report picker keeps its tabs when recreated. */
    @Test
    fun listsPageInAgainAfterAFailedPage() {
        // Eleven of each item: with ten per first page, the eleventh only comes with a second
        // page.
        repeat(11) {
            report()
            server.state.records += Record(server.state.nextId(), "C0A1B2C3D4E5", "静态报告", 180, System.currentTimeMillis(), true, me.customer_id)
            // Each inquiry belongs to the signed-in customer and the first doctor in the content
            // list.
            server.state.inquiries += DocInquiry(server.state.nextId(), me.customer_id, me.info, server.content.list("doctors")[0], "胸闷", "", "0", "")
        }
        val orders = Robolectric.buildActivity(InquiryOrderListActivity::class.java).setup().get().list(R.id.mList)
        val reports = Robolectric.buildActivity(InquiryReportListActivity::class.java).setup().get().list(R.id.mListView)
        // After recreate() the picker must still hold a single fragment, not one extra per
        // creation.
        val picker = Robolectric.buildActivity(SelectReportActivity::class.java).setup().recreate().get()
        assertEquals(1, picker.supportFragmentManager.fragments.size)
        fun pages(list: RecyclerView) {
            // The first page shows 10 items; after the helper all 11 are listed.
            waitUntil { list.adapter?.itemCount == 10 }
            list.nextPageAfterAFailedOne()
            assertEquals(11, list.adapter!!.itemCount)
        }
        // The fragment added last is taken as the visible tab.
        fun shownTab() = picker.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.mListView)
        listOf(orders, reports, shownTab()).forEach { pages(it) }
        // The second tab pages the same way after switching.
        picker.findViewById<QMUITabSegment>(R.id.mTabSegment).selectTab(1)
        idle()
        pages(shownTab())
    }
}
