/*
 * Tests the pharmacy account (roleType "1"): its customer list, adding, editing, selecting and
 * deleting customers, and buying and using the package card. Each test logs in as the store and
 * seeds the test server's state directly with customers, devices, orders, records and card uses.
 * It then drives UserListActivity, UserInfoActivity, OrganCardActivity and MyDevicesActivity,
 * waiting on both screen text and server state. The selected customer is read back from
 * SharedPreferenceUtils, and unpaid() runs after each test.
 */
package com.daltario.ecg.ui.organ

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltario.ecg.ContentKit.app
import com.daltario.ecg.ContentKit.click
import com.daltario.ecg.ContentKit.clickInDialog
import com.daltario.ecg.ContentKit.fullInfo
import com.daltario.ecg.ContentKit.idle
import com.daltario.ecg.ContentKit.loggedIn
import com.daltario.ecg.ContentKit.next
import com.daltario.ecg.ContentKit.open
import com.daltario.ecg.ContentKit.payBy
import com.daltario.ecg.ContentKit.row
import com.daltario.ecg.ContentKit.unpaid
import com.daltario.ecg.ContentKit.waitStarted
import com.daltario.ecg.EcgTestRunner
import com.daltario.ecg.R
import com.daltario.ecg.server
import com.daltario.ecg.EcgApp
import com.daltario.ecg.nextPageAfterAFailedOne
import com.daltario.ecg.ui.account.IllnessHistorySelectActivity
import com.daltario.ecg.ui.account.UserInfoActivity
import com.lxj.androidktx.widget.SuperLayout
import org.junit.Assert.assertTrue
import standin.server.DrugstoreUse
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.utils.SharedPreferenceUtils
import com.daltario.ecg.waitUntil
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.lxj.androidktx.pay.AliPayResult
import com.lxj.androidktx.pay.PayVM
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import com.daltario.ecg.api.Apis
import com.daltario.ecg.await
import com.daltario.ecg.ui.home.MyDevicesActivity
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.sp
import standin.server.Record
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The pharmacy role. */
@RunWith(EcgTestRunner::class)
class OrganTest {
    /**
     * Runs after every test, failing ones included.
     */
    @After
    fun tearDown() = unpaid()


    /**
     * A missing view fails with an exception rather than giving empty text.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The pharmacy adds a customer on UserInfoActivity (opened from the customer list's add button). */
    private fun addCustomer(form: UserInfoActivity, name: String, phone: String) {
        form.findViewById<View>(R.id.mAvaterView).performClick()
        clickInDialog("相册")
        val pick = shadowOf(form).nextStartedActivityForResult
        // A small temporary image file for the picker result to point to.
        val png = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }
        val media = LocalMedia().apply { path = png.path }
        // The picker itself never runs: its result is fed straight back to the form as if the
        // album had returned this file.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(media)))
        // The avatar is uploaded before the text fields are filled.
        waitUntil { server.state.calls.contains("/YLAPI/Api/util/savepictures") }
        form.findViewById<EditText>(R.id.mNameEt).setText(name)
        form.findViewById<EditText>(R.id.mMobileView).setText(phone)
        form.findViewById<EditText>(R.id.mHeightEt).setText("170")
        form.findViewById<EditText>(R.id.mWeightEt).setText("65")
        form.findViewById<EditText>(R.id.mImportMobileView).setText("13700000007")
        form.findViewById<EditText>(R.id.mAddressView).setText("示例市健康路1号")
        form.findViewById<View>(R.id.mBirthDayView).performClick()
        idle(100)
        (form.supportFragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog).apply {
            // Months are zero-based here: (1960, 4, 20) is saved as 1960-05-20, as asserted after
            // the form closes.
            onDayOfMonthSelected(1960, 4, 20)
            notifyOnDateListener()
            dismiss()
        }
        form.findViewById<View>(R.id.mSaveBtn).performClick()
        waitUntil { form.isFinishing }
    }

    @Test
    fun pharmacyAddsCustomerSelectsItAndBuysCardTimes() {
        loggedIn("13900000009", roleType = "1", info = fullInfo + ("name" to "示例大药房"))
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("index", 3)).setup().get()
        val select = main.findViewById<TextView>(R.id.mSelectUserBtn)
        waitUntil { select.visibility == View.VISIBLE }
        assertEquals("请选择用户", select.text)
        select.performClick()
        // The add button's intent is taken from next() and the screen is built from it. The
        // controller is kept so the screen can be paused and resumed later.
        val users = Robolectric.buildActivity(UserListActivity::class.java, next()).setup()
        users.get().findViewById<View>(R.id.mAddBtn).performClick()
        addCustomer(open(UserInfoActivity::class.java), "李四", "13600000006")
        val customer = server.state.account("13600000006")!!
        assertEquals("李四" to "1960-05-20", customer.info.name to customer.info.f["birthday"])
        // Pausing and then resuming makes the list load again and show the new customer.
        users.pause().resume()
        val list = users.get().findViewById<RecyclerView>(R.id.mUserList)
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals("李四" to "13600000006", text(list.row(0), R.id.userName) to text(list.row(0), R.id.phone))
        //editing the customer shows and picks the customer's illness history, not the store's own
        EcgApp.userInfo!!.illnessHistory = "冠心病;"
        list.row(0).findViewById<View>(R.id.btnEdit).performClick()
        val edit = open(UserInfoActivity::class.java)
        assertEquals("无", edit.findViewById<SuperLayout>(R.id.mIllnessHistoryView).rightTextView().text.toString())
        edit.findViewById<View>(R.id.mIllnessHistoryView).performClick()
        val pick = shadowOf(edit).nextStartedActivityForResult
        val illnesses = Robolectric.buildActivity(IllnessHistorySelectActivity::class.java, pick.intent).setup().get()
        waitUntil { illnesses.adapter.data.isNotEmpty() }
        assertTrue(illnesses.adapter.data.none { it.isSelect })
        illnesses.finish()
        // Closing the picker leaves the store's own history unchanged.
        assertEquals("冠心病;", EcgApp.userInfo!!.illnessHistory)
        list.click(0)
        // Tapping a row stores that customer as the selected user.
        assertEquals(customer.customer_id, SharedPreferenceUtils.getSelectUser()!!.customer_id)

        main.findViewById<View>(R.id.mOrganBtn).performClick()
        val organ = open(OrganCardActivity::class.java)
        // Before any purchase: a price of 199 for 10 uses, and zero cards.
        waitUntil { text(organ.window.decorView, R.id.price) == "￥ 199/10次" && text(organ.window.decorView, R.id.cardInfo) == "您已购买套餐卡0张(1张/10次);当前已使用0次,剩余0次" }
        organ.findViewById<View>(R.id.mPayBtn).performClick()
        payBy("支付宝支付")
        // The server order is still unpaid at this point, so the first Alipay attempt ends in this
        // toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "您申请的会员未付款成功，请重新支付。" }
        val order = server.state.orders.values.single()
        // One order for goods G5901, with status "0".
        assertEquals("G5901" to "0", order.goodsId to order.orderStatus)
        server.pay(order.orderId)
        // Posting result code "9000" to PayVM.aliPayData plays the Alipay success reply now that
        // the server order is paid.
        PayVM.aliPayData.postValue(AliPayResult("9000"))
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.iv_confirm) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.iv_confirm).performClick()
        // One card of 10 uses with none used leaves 10.
        waitUntil { text(organ.window.decorView, R.id.cardInfo) == "您已购买套餐卡1张(1张/10次);当前已使用0次,剩余10次" }
        idle(1500)
    }

    @Test
    fun customerWithDeviceIsUnboundBeforeTheRelationIsDeletedAndCardUsesAreListed() {
        val store = loggedIn("13900000009", roleType = "1", info = fullInfo)
        val other = server.register("13600000007").apply { info.f += fullInfo + ("name" to "王五") }
        val customer = server.register("13600000006").apply { info.f += fullInfo + ("name" to "李四") }
        // Both customers are related to the store, each with a timestamp. "other" is the one
        // deleted first.
        listOf(other, customer).forEach { server.state.accounts.getValue(store.customer_id).customers[it.customer_id] = System.currentTimeMillis() }
        //the store's recorder was bound to the customer on this phone
        server.state.devices.getValue("D7BD0404D475").customer_id = customer.customer_id
        app.sp().putString("device_ecg", "D7BD0404D475")
        //a dynamic report of the customer's was paid with the store's card times
        Apis.createOrder("G5901").await()
        server.pay(server.state.orders.keys.single())
        synchronized(server.state) { server.state.records += Record("9001", "D7BD0404D475", "李四", 3600, System.currentTimeMillis(), false, customer.customer_id) }

        val users = Robolectric.buildActivity(UserListActivity::class.java).setup()
        val list = users.get().findViewById<RecyclerView>(R.id.mUserList)
        waitUntil { list.adapter?.itemCount == 2 }
        // Row 0 is the customer with the bound device.
        assertEquals("D7BD0404D475", text(list.row(0), R.id.deviceSn))
        fun delete(row: Int = 0) {
            list.row(row).performLongClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.mDelBtn).performClick()
        }
        delete()
        // A customer with a bound device can't be deleted.
        assertEquals("请先解绑设备,再删除", ShadowToast.getTextOfLatestToast())
        // Selects the customer first, so the later deletion can show that the selection is
        // cleared.
        list.click(0)
        //another customer deleted: the selected one stays
        delete(1)
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals(customer.customer_id, SharedPreferenceUtils.getSelectUser()!!.customer_id)
        // Sending record 9001 with type "4" spends one card use, which is then listed under the
        // customer.
        assertEquals(Apis.sendReportToDoc("9001", "4").await()["desc"].asString, "已发送给医生")

        val organ = Robolectric.buildActivity(OrganCardActivity::class.java).setup().get()
        val used = organ.findViewById<RecyclerView>(R.id.mUsedList)
        waitUntil { used.adapter?.itemCount == 1 }
        assertEquals(listOf("1", "李四", "13600000006"), listOf(R.id.no, R.id.userName, R.id.phone).map { text(used.row(0), it) })
        // One of ten uses spent leaves 9.
        waitUntil { text(organ.window.decorView, R.id.cardInfo) == "您已购买套餐卡1张(1张/10次);当前已使用1次,剩余9次" }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.mMyDeviceBtn).performClick()
        val devices = open(MyDevicesActivity::class.java)
        val rows = devices.findViewById<RecyclerView>(R.id.mListView)
        waitUntil { rows.adapter?.itemCount == 1 }
        rows.row(0).findViewById<View>(R.id.mUnBindBtn).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "是否解绑当前设备?" }
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        waitUntil { server.state.devices.getValue("D7BD0404D475").customer_id == null }

        users.pause().resume()
        // After reloading, the row shows no device, so the delete now goes through.
        waitUntil { text(list.row(0), R.id.deviceSn).isEmpty() }
        delete()
        waitUntil { server.state.calls.contains("/YLAPI/Api/app/drugstore/deleteRelation") && list.adapter!!.itemCount == 0 }
        // The store's relation map is empty, and because the deleted customer was selected, the
        // selection is cleared too.
        assertEquals(emptyMap<String, Long>(), server.state.accounts.getValue(store.customer_id).customers)
        assertNull(SharedPreferenceUtils.getSelectUser())
        idle(1500)
    }

    @Test
    fun customersAndCardUsesPageInAgainAfterAFailedPage() {
        val store = loggedIn("13900000009", roleType = "1", info = fullInfo)
        (10..20).forEach {
            val c = server.register("136000000$it")
            server.state.accounts.getValue(store.customer_id).customers[c.customer_id] = System.currentTimeMillis()
            server.state.drugstoreUses += DrugstoreUse(store.customer_id, c.customer_id)
        }
        val users = Robolectric.buildActivity(UserListActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.mUserList)
        waitUntil { users.adapter?.itemCount == 10 }
        users.nextPageAfterAFailedOne()
        // The eleventh row holds 13600000010, the first one added, so the list runs in reverse of
        // the order added.
        assertEquals("13600000010", text(users.row(10), R.id.phone))
        val used = Robolectric.buildActivity(OrganCardActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.mUsedList)
        waitUntil { used.adapter?.itemCount == 10 }
        used.nextPageAfterAFailedOne()
        // The use rows are numbered from 1, so the eleventh shows "11" and, again, the first
        // customer added.
        assertEquals(listOf("11", "13600000010"), listOf(R.id.no, R.id.phone).map { text(used.row(10), it) })
    }
}
