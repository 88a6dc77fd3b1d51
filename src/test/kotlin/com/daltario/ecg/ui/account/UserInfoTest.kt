/*
 * Fills in personal information on UserInfoActivity the way a user would. The avatar comes back
 * from the PictureSelector gallery, the birthday is picked in a DatePickerDialog fragment, the sex
 * is chosen in a dialog, and illnesses are ticked on IllnessHistorySelectActivity, whose result is
 * handed back by hand. The tests then check what the server stored and uploaded, what the me tab
 * and a reopened screen show, which missing fields block the save, and how the none choice
 * excludes the other illnesses.
 */
package com.daltario.ecg.ui.account

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltario.ecg.EcgApp
import com.daltario.ecg.EcgTestRunner
import com.daltario.ecg.R
import com.daltario.ecg.server
import com.daltario.ecg.offline
import com.daltario.ecg.signIn
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.ui.main.MyFragment
import com.daltario.ecg.waitUntil
import com.lxj.androidktx.widget.SuperLayout
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import net.torberex.library.base.ext._viewClickFlag
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Base64

/** Personal information, shown on the "me" tab (home's check of it: CheckJobsTest.homeStartRules). */
@RunWith(EcgTestRunner::class)
class UserInfoTest {

    @Before
    fun setUp() {
        server.reset()
        ShadowToast.reset()
        signIn("13800000001", "123456")
        // Reset in each test because it is a top-level variable that keeps its value across tests
        // run in one JVM.
        _viewClickFlag = false //a new process takes taps
    }

    /**
     * Reads the right-hand text of a SuperLayout row, where the chosen sex, birthday and illnesses
     * are shown.
     */
    private fun right(a: Activity, id: Int) = a.findViewById<SuperLayout>(id).rightTextView().text.toString()

    /** Taps a tab of the main screen (it changes after its animation; taps are taken again 350 ms later). */
    private fun MainActivity.tab(id: Int) {
        click(id)
        // Idles the main looper for 400 ms, which is past the 350 ms during which taps are not
        // taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /** The me tab of the main screen: it loads the user's info from the server whenever shown. */
    private fun MainActivity.myTab() {
        // Only calls made after this index count, so a customerInfo call made earlier cannot
        // satisfy the wait.
        val asked = server.state.calls.size
        tab(R.id.mMyTab)
        waitUntil { server.state.calls.drop(asked).contains("/YLAPI/Api/app/customer/customerInfo") }
    }

    /**
     * Throws if no MyFragment is attached or if its view has not been created yet.
     */
    private val MainActivity.me get() = supportFragmentManager.fragments.first { it is MyFragment }.requireView()

    /** The user picks a picture in PictureSelector's gallery; the picker answers with its result intent. */
    private fun pickAvatar(screen: UserInfoActivity) {
        screen.click(R.id.mAvaterView)
        tapInDialog("相册")
        val picker = shadowOf(screen).nextStartedActivityForResult
        val png = File(screen.cacheDir, "avatar.png").apply { writeBytes(PNG) }
        val media = LocalMedia().apply { path = png.path; cutPath = png.path; isCut = true }
        // Answers the gallery request with RESULT_OK and a result intent from
        // PictureSelector.putIntentResult. The intent holds one LocalMedia, marked as cut, whose
        // path and cut path both point at a file containing PNG.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(media)))
        // The pick counts as done once the screen's userInfo holds an avatar path, which the save
        // later sends.
        waitUntil { screen.userInfo.avatorImgPath.isNotEmpty() }
    }

    private fun pickIllnesses(screen: UserInfoActivity, vararg names: String) {
        screen.click(R.id.mIllnessHistoryView)
        val request = shadowOf(screen).nextStartedActivityForResult
        val select = Robolectric.buildActivity(IllnessHistorySelectActivity::class.java, request.intent).setup().get()
        val list = select.findViewById<RecyclerView>(R.id.mList)
        waitUntil { select.adapter.data.isNotEmpty() }
        // The list is measured and laid out by hand at 1000 by 5000 so its view holders exist.
        // Each name is then matched by sick_name and its row clicked; a name not in the list gives
        // index -1, and the !! fails.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        names.forEach { name -> list.findViewHolderForAdapterPosition(select.adapter.data.indexOfFirst { it.sick_name == name })!!.itemView.performClick() }
        select.click(R.id.mBackBtn)
        // The select screen's result code and intent are passed back to the user info screen, as
        // the system would pass them.
        shadowOf(screen).receiveResult(request.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
    }

    private fun fill(screen: UserInfoActivity) {
        pickAvatar(screen)
        screen.type(R.id.mNameEt, "李四")
        screen.type(R.id.mHeightEt, "172")
        screen.type(R.id.mWeightEt, "65")
        screen.type(R.id.mImportMobileView, "13900000009")
        screen.type(R.id.mAddressView, "示例市示例路1号")
        screen.click(R.id.mBirthDayView)
        waitUntil { screen.supportFragmentManager.findFragmentByTag("Datepickerdialog") != null }
        val picker = screen.supportFragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog
        // The month is zero-based, so 1980, 4, 20 is saved and shown as 1980-05-20.
        picker.onDayOfMonthSelected(1980, 4, 20)
        picker.requireView().findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        screen.click(R.id.mSexView)
        tapInDialog("女")
        pickIllnesses(screen, "冠心病", "糖尿病")
    }

    @Test
    fun personalInfoIsSavedAndShownAgain() {
        EcgApp.initBle(app) //as a start after the privacy consent does
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().myTab()
        main.get().me.findViewById<View>(R.id.mAvaterIv).performClick()
        val screen = Robolectric.buildActivity(UserInfoActivity::class.java, awaitScreen()).setup().get()
        assertEquals("13800000001", screen.findViewById<TextView>(R.id.mMobileView).text.toString())
        fill(screen)
        screen.click(R.id.mSaveBtn)
        waitUntil { screen.isFinishing }

        val saved = server.state.account("13800000001")!!.info.f
        // The female choice is saved as gender 2, and each illness is followed by a semicolon,
        // including the last one.
        assertEquals(listOf("李四", "2", "1980-05-20", "172", "65", "13900000009", "示例市示例路1号", "冠心病;糖尿病;"),
            listOf("name", "gender", "birthday", "height", "weight", "emergencyPhone", "address", "illnessHistory").map { saved[it] })
        val avatar = saved["avatorImgPath"] as String
        // The uploaded bytes stored under the saved avatar path must equal the file that was
        // picked.
        assertTrue(server.state.uploads[avatar]!!.contentEquals(PNG))

        //back on the me tab: the saved info comes back from the server
        main.pause().resume()
        val me = main.get().me
        waitUntil { me.findViewById<TextView>(R.id.mNameTv).text.toString() == "李四" }
        waitUntil { me.findViewById<ImageView>(R.id.mAvaterIv).drawable != null }
        me.findViewById<View>(R.id.mAvaterIv).performClick()
        val again = Robolectric.buildActivity(UserInfoActivity::class.java, awaitScreen()).setup().get()
        assertEquals(listOf("李四", "172", "65", "13900000009", "示例市示例路1号"),
            listOf(R.id.mNameEt, R.id.mHeightEt, R.id.mWeightEt, R.id.mImportMobileView, R.id.mAddressView).map { again.findViewById<TextView>(it).text.toString() })
        assertEquals(listOf("女", "1980-05-20", "冠心病;糖尿病;"), listOf(R.id.mSexView, R.id.mBirthDayView, R.id.mIllnessHistoryView).map { right(again, it) })
        assertEquals(avatar, again.userInfo.avatorImgPath)
    }

    @Test
    fun saveRefusesMissingAvatarNameOrEmergencyPhone() {
        val screen = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        screen.click(R.id.mSaveBtn)
        assertTrue(shown("请选择头像"))
        fill(screen)
        screen.type(R.id.mNameEt, "")
        screen.click(R.id.mSaveBtn)
        assertTrue(shown("请输入姓名"))
        screen.type(R.id.mNameEt, "李四")
        screen.type(R.id.mImportMobileView, "123")
        screen.click(R.id.mSaveBtn)
        assertTrue(shown("请输入正确的紧急联系人手机号"))
        assertFalse(screen.isFinishing)
        assertFalse(server.state.calls.any { it.endsWith("/updateCustomerInfo") })
    }

    @Test
    fun illnessNoneExcludesTheOthers() {
        val screen = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        // Picking none after coronary heart disease leaves only none, and a later pick of
        // hypertension replaces none.
        pickIllnesses(screen, "冠心病", "无")
        assertEquals("无;", right(screen, R.id.mIllnessHistoryView))
        pickIllnesses(screen, "高血压")
        assertEquals("高血压;", right(screen, R.id.mIllnessHistoryView))
        //the picker left before its list is in: the history stays
        screen.click(R.id.mIllnessHistoryView)
        val request = shadowOf(screen).nextStartedActivityForResult
        lateinit var select: IllnessHistorySelectActivity
        // The select screen is built offline, so its list never loads; backing out must then keep
        // the history both in userInfo and in the row.
        offline { select = Robolectric.buildActivity(IllnessHistorySelectActivity::class.java, request.intent).setup().get() }
        select.click(R.id.mBackBtn)
        shadowOf(screen).receiveResult(request.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        assertEquals("高血压;" to "高血压;", EcgApp.userInfo!!.illnessHistory to right(screen, R.id.mIllnessHistoryView))
    }
}

/**
 * The same bytes are written as the picked file and compared with what the server stored for the
 * uploaded avatar path.
 */
private val PNG: ByteArray = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")
