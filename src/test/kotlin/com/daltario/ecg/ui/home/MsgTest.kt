/*
 * Tests the message screens against the test server. report() uploads a recording for the user
 * logged in by setUp and can finish its doctor's report, which leaves notices of types 7 and 4, or
 * 7 and 40 for a static recording. One test goes through the message list, a type's detail list
 * and a notice tap. The other starts MainActivity with push extras for each type. Each check waits
 * until the server marks the notice read and a viewer has started, then compares the report's PDF
 * URL.
 */
package com.daltario.ecg.ui.home

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltario.ecg.ContentKit.app
import com.daltario.ecg.ContentKit.click
import com.daltario.ecg.ContentKit.loggedIn
import com.daltario.ecg.ContentKit.open
import com.daltario.ecg.ContentKit.row
import com.daltario.ecg.EcgTestRunner
import com.daltario.ecg.R
import com.daltario.ecg.bean.UserInfo
import com.daltario.ecg.server
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.server.DataFile
import java.time.Duration

/** Messages. */
@RunWith(EcgTestRunner::class)
class MsgTest {
    private lateinit var user: UserInfo

    @Before
    fun setUp() {
        user = loggedIn()
    }

    /** A dynamic (or static) recording uploaded: its report is made (notice 7); [doctor]: a doctor's report follows (notice 4 / 40). */
    private fun report(static: Boolean = false, doctor: Boolean = true): String {
        // Two nextId() calls: the first names the file and the second is the file's own id, so the
        // two never match. The last DataFile argument is 1 for a static recording and 0 for a
        // dynamic one.
        val name = "F" + server.state.nextId()
        synchronized(server.state) { server.state.files += DataFile(server.state.nextId(), "C1A2B3C4D5E6", user.customer_id, user.id, name, if (static) 1 else 0) }
        server.completeUpload("C1A2B3C4D5E6", name)
        // Relies on the upload adding its record at the end of the server's records.
        val id = server.state.records.last().id
        if (doctor) server.finishReport(id)
        return id
    }

    /**
     * The newest notice of that type; throws if there is none yet.
     */
    private fun notice(type: Int) = server.state.notices.last { it.notice_type == type }

    /**
     * Pops the next started intent, so a later peek only sees activities started after it. The
     * report link is the url extra, or else the intent's data.
     */
    private fun opened(): String? = shadowOf(app).nextStartedActivity?.let { it.getStringExtra("url") ?: it.dataString }

    @Test
    fun messagesListedReadAndReportOpened() {
        val id = report()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.findViewById<View>(R.id.mMsgUnRead)?.visibility == View.VISIBLE }
        main.findViewById<View>(R.id.mMsgBtn).performClick()
        val types = open(MsgActivity::class.java)
        val list = types.findViewById<RecyclerView>(R.id.mList)
        // One report with a doctor's analysis gives two groups here, types 4 and 7. The row is
        // then looked up by type rather than assumed to sit at a position.
        waitUntil { list.adapter?.itemCount == 2 }
        val i = types.adapter.data.indexOfFirst { it.notice_type == "4" }
        val row = list.row(i)
        assertEquals("您的动态心电医生分析报告已出具", row.findViewById<TextView>(R.id.mInfoTv).text)
        assertEquals("1", row.findViewById<TextView>(R.id.mCountTv).text)
        list.click(i)
        val detail = open(MsgActivity2::class.java)
        val notices = detail.findViewById<RecyclerView>(R.id.mList)
        waitUntil { notices.adapter?.itemCount == 1 }
        notices.click(0)
        waitUntil { notice(4).unread == 0 && shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(server.baseUrl + "/upload/report/$id-doctor.pdf", opened())
        // Reading the type 4 notice leaves the type 7 notice of the same recording unread.
        assertEquals(1, notice(7).unread)

        //a static doctor's report opens from its own list
        val static = report(static = true)
        val list40 = Robolectric.buildActivity(MsgActivity2::class.java, Intent(app, MsgActivity2::class.java).putExtra("type", "40")).setup().get()
        list40.findViewById<RecyclerView>(R.id.mList).click(0)
        waitUntil { notice(40).unread == 0 && shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(server.baseUrl + "/upload/report/$static-doctor.pdf", opened())
    }

    private fun mainWith(vararg datas: Pair<String, String>): MainActivity {
        val bundle = Bundle().apply { datas.forEach { putString(it.first, it.second) } }
        // Each pair becomes a String extra in a Bundle placed under "datas".
        return Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("datas", bundle)).setup().get()
    }

    @Test
    fun pushedMessageOpensItsReport() {
        val dynamic = report()
        mainWith("messageType" to "4", "notice_id" to notice(4).notice_id, "recordId" to dynamic)
        waitUntil { notice(4).unread == 0 && shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(server.baseUrl + "/upload/report/$dynamic-doctor.pdf", opened())

        val static = report(static = true)
        mainWith("messageType" to "40", "notice_id" to notice(40).notice_id, "recordId" to static)
        waitUntil { notice(40).unread == 0 && shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(server.baseUrl + "/upload/report/$static-doctor.pdf", opened())
        // Type 6 carries no notice_id, yet it still opens the record's doctor's report.
        mainWith("messageType" to "6", "recordId" to static)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(server.baseUrl + "/upload/report/$static-doctor.pdf", opened())

        val auto = report(doctor = false)
        mainWith("messageType" to "7", "recordId" to auto)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(server.baseUrl + "/upload/report/$auto-auto.pdf", opened())
        // Opening the automatic report by push does not mark its type 7 notice read.
        assertEquals(1, notice(7).unread)

        server.state.notify(user.customer_id, 2, "您有监测数据尚未上传，请连接设备后上传", "1")
        mainWith("messageType" to "2", "notice_id" to notice(2).notice_id)
        waitUntil { notice(2).unread == 0 }
        // Type 2 opens no report, only a toast, after its notice is marked read.
        assertEquals("请连接设备后上传报告", ShadowToast.getTextOfLatestToast())
        // Advances the main looper's clock by a second so delayed main-thread work from this
        // launch runs before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
