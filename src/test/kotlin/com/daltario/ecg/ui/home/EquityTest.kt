/*
 * Walks through membership purchase and rights under Robolectric with ContentKit helpers. A user
 * without a card is sent to the VIP web page, and the page's JavaScript interface starts a
 * payment. An order is then paid on the server while the app's payment result is posted through
 * PayVM. After that, the rights list, the upgrade dialog, activation of a month card, its detail
 * screen and the purchase history are checked against server.state. The last test covers the VIP
 * and new-user pages opened from the rights screen, from a home banner and with no address at all;
 * unpaid runs after each test.
 */
package com.daltario.ecg.ui.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltario.ecg.ContentKit.click
import com.daltario.ecg.ContentKit.dialogView
import com.daltario.ecg.ContentKit.fullInfo
import com.daltario.ecg.ContentKit.idle
import com.daltario.ecg.ContentKit.loggedIn
import com.daltario.ecg.ContentKit.next
import com.daltario.ecg.ContentKit.open
import com.daltario.ecg.ContentKit.payBy
import com.daltario.ecg.ContentKit.row
import com.daltario.ecg.ContentKit.unpaid
import com.daltario.ecg.ContentKit.waitStarted
import com.daltario.ecg.ContentKit.webOf
import com.daltario.ecg.EcgTestRunner
import com.daltario.ecg.R
import com.daltario.ecg.server
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.ui.main.WebVipActivity
import com.daltario.ecg.waitUntil
import com.lxj.androidktx.pay.AliPayResult
import com.lxj.androidktx.pay.PayVM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.daltario.ecg.api.Apis
import com.daltario.ecg.await
import com.daltario.ecg.ui.main.WebNewUserActivity
import com.google.gson.JsonParser
import com.youth.banner.Banner
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Membership and rights. */
@RunWith(EcgTestRunner::class)
class EquityTest {
    @After
    fun tearDown() = unpaid()


    /**
     * The tests index this list, taking the later order at [1] and from last().
     */
    private fun orders() = server.state.orders.values.toList()

    @Test
    fun cardBoughtFromVipPageThenListedAndUpgradeGoesToPayment() {
        loggedIn(info = fullInfo)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.mMyDocBtn).performClick()
        waitUntil { server.state.calls.contains("/YLAPI/Api/app/card/queryMemberType") }
        // The member check answers asynchronously, so the test waits until the latest dialog
        // contains tv_confirm before reading it.
        waitUntil { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_confirm) != null }
        assertEquals("您还未成为会员，请开通会员，体验专属权益！立即开通", dialogView<TextView>(R.id.tv_content).text)
        dialogView<View>(R.id.tv_confirm).performClick()
        waitStarted()
        val vip = open(WebVipActivity::class.java)
        val web = webOf(vip)
        assertEquals(server.baseUrl + "/h5/vip.html", shadowOf(web).lastLoadedUrl)
        // the page's button calls webPay.vipPay('46')
        (shadowOf(web).getJavascriptInterface("webPay") as WebVipActivity.WebVipPayInterface).vipPay("46")
        payBy("支付宝支付")
        // Before the server marks the order paid, the not-paid toast is expected, and the single
        // order exists with status 0.
        waitUntil { ShadowToast.getTextOfLatestToast() == "您申请的会员未付款成功，请重新支付。" }
        val order = orders().single()
        assertEquals("G4601" to "0", order.goodsId to order.orderStatus)

        server.pay(order.orderId)
        // The order is paid on the server first, and then result code 9000 is posted to PayVM's
        // Alipay data. The success dialog with iv_confirm is awaited after that.
        PayVM.aliPayData.postValue(AliPayResult("9000"))
        waitUntil { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.iv_confirm) != null }
        dialogView<View>(R.id.iv_confirm).performClick()
        val equity = open(MyEquityListActivity::class.java)
        val cards = equity.findViewById<RecyclerView>(R.id.mVipEquityList)
        waitUntil { cards.adapter?.itemCount == 1 }
        assertEquals("4次", cards.row(0).findViewById<TextView>(R.id.textDtbgTotalNum).text)
        assertEquals("(剩余12次)", cards.row(0).findViewById<TextView>(R.id.textJtBgLastNum).text)
        assertEquals(View.VISIBLE, equity.findViewById<View>(R.id.linUpVip).visibility)
        equity.findViewById<View>(R.id.linUpVip).performClick()
        waitUntil { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.linBuy) != null }
        // Selects the first upgrade option before tapping linBuy; the order it creates is expected
        // as G2101 with status 0.
        dialogView<RecyclerView>(R.id.mPopListView).click(0)
        dialogView<View>(R.id.linBuy).performClick()
        payBy("微信支付")
        waitUntil { orders().size == 2 && ShadowToast.getTextOfLatestToast() == "您申请的会员未付款成功，请重新支付。" }
        assertEquals("G2101" to "0", orders()[1].goodsId to orders()[1].orderStatus)
        idle(1500)
    }

    /**
     * Creates an order through Apis directly and marks the newest order paid, with no screen
     * involved.
     */
    private fun buy(goodsId: String) {
        Apis.createOrder(goodsId).await()
        server.pay(orders().last().orderId)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun monthCardIsActivatedBeforeItsRightsOpenAndBoughtTimesAreListed() {
        loggedIn()
        // After buying G5301 and G2001, one card is expected with 2 times, while the single bought
        // time is shown apart from it in the summary texts.
        buy("G5301")
        buy("G2001")
        val equity = Robolectric.buildActivity(MyEquityListActivity::class.java).setup().get()
        val cards = equity.findViewById<RecyclerView>(R.id.mVipEquityList)
        waitUntil { cards.adapter?.itemCount == 1 && equity.window.decorView.text(R.id.textDtInfoLast) == "剩余1次" }
        assertEquals("已购1次 | ", equity.window.decorView.text(R.id.textDtInfoTotal))
        assertEquals(View.GONE, equity.findViewById<View>(R.id.linUpVip).visibility)
        assertEquals("2次" to "(剩余2次)", cards.row(0).text(R.id.textDtbgTotalNum) to cards.row(0).text(R.id.textDtbgLastNum))
        //a card not yet activated does not open
        cards.click(0)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        cards.row(0).findViewById<View>(R.id.jhBtn).performClick()
        waitUntil { cards.row(0).findViewById<View>(R.id.jhBtn).visibility == View.GONE }
        // Activation must hide jhBtn and set isUsed to "1" on the account's only card on the
        // server.
        assertEquals("1", server.state.accounts.values.single().cards.single().isUsed)

        Thread.sleep(1000) //clicks within a second (real time) are ignored
        cards.click(0)
        val card = open(MyNewEquityActivity::class.java)
        assertEquals("动态2次/月" to "本月剩余2次", card.window.decorView.text(R.id.textConditionTotalNum) to card.window.decorView.text(R.id.textConditionLastNum))
        assertEquals("￥ 49", card.window.decorView.text(R.id.textCardMoney))
        assertTrue(card.window.decorView.text(R.id.textCardData).endsWith("到期"))

        equity.findViewById<View>(R.id.mRightTv).performClick()
        val history = open(MyEquityBuyHistoryActivity::class.java)
        val bought = history.findViewById<RecyclerView>(R.id.mList)
        waitUntil { bought.adapter?.itemCount == 1 }
        assertEquals("月卡会员" to "订单号：${orders()[0].orderId}", bought.row(0).text(R.id.textName) to bought.row(0).text(R.id.textOrderNo))
    }

    @Test
    fun withoutCardTheVipPageOpensAndTheNewUserPageReturnsToHome() {
        loggedIn(info = fullInfo)
        val equity = Robolectric.buildActivity(MyEquityListActivity::class.java).setup().get()
        waitUntil { server.state.calls.contains("/YLAPI/Api/util/stock/stockList") }
        assertEquals(View.VISIBLE to View.GONE, equity.findViewById<View>(R.id.linNotvipInfo).visibility to equity.findViewById<View>(R.id.linVipQuanyi).visibility)
        equity.findViewById<View>(R.id.imgNotVipIcon).performClick()
        waitStarted()
        assertEquals(server.baseUrl + "/h5/vip.html", shadowOf(webOf(open(WebVipActivity::class.java))).lastLoadedUrl)

        //a new-user gift banner on home
        val banners = server.content.obj("banners").getAsJsonArray("2")
        // A gift banner with type 25, pointing at newuser.html, is appended to the banner array
        // under key 2.
        val gift = JsonParser.parseString("""{"type":"25","title":"新用户大礼包","coverImg":"/upload/content/gift.png","skipPath":"${server.baseUrl}/h5/newuser.html"}""")
        banners.add(gift)
        // The finally block removes the gift again, so the shared banner content is unchanged even
        // when an assertion fails.
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val banner = main.findViewById<Banner<*, *>>(R.id.mBanner)
            waitUntil { banner.realCount == 2 }
            // Auto loop is switched off so the banner stays on the item set here while row 2 of
            // the inner RecyclerView is clicked.
            banner.isAutoLoop(false).setCurrentItem(2, false)
            (banner.viewPager2.getChildAt(0) as RecyclerView).row(2).performClick()
            val page = open(WebNewUserActivity::class.java)
            assertEquals(server.baseUrl + "/h5/newuser.html", shadowOf(webOf(page)).lastLoadedUrl)
            (shadowOf(webOf(page)).getJavascriptInterface("webPay") as WebNewUserActivity.WebVipPayInterface).involeNow()
            // involeNow must make the new-user page finish with result code 999.
            assertEquals(999 to true, shadowOf(page).resultCode to page.isFinishing)
        } finally {
            banners.remove(gift)
        }
        //a banner without an address: the pages open empty and back leaves them
        listOf(WebVipActivity::class.java, WebNewUserActivity::class.java).forEach {
            // Built without an intent, each page has no address to load, and back must still
            // finish it.
            val empty = Robolectric.buildActivity(it).setup().get()
            empty.onBackPressed()
            assertTrue(empty.isFinishing)
        }
    }
}
