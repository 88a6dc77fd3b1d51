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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J20: membership and rights. */
@RunWith(EcgTestRunner::class)
class EquityTest {

    private fun orders() = server.state.orders.values.toList()

    @Test
    fun cardBoughtFromVipPageThenListedAndUpgradeGoesToPayment() {
        loggedIn(info = fullInfo)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.mMyDocBtn).performClick()
        waitUntil { server.state.calls.contains("/YLAPI/Api/app/card/queryMemberType") }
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
        waitUntil { ShadowToast.getTextOfLatestToast() == "您申请的会员未付款成功，请重新支付。" }
        val order = orders().single()
        assertEquals("G4601" to "0", order.goodsId to order.orderStatus)

        server.pay(order.orderId)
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
        dialogView<RecyclerView>(R.id.mPopListView).click(0)
        dialogView<View>(R.id.linBuy).performClick()
        payBy("微信支付")
        waitUntil { orders().size == 2 && ShadowToast.getTextOfLatestToast() == "您申请的会员未付款成功，请重新支付。" }
        assertEquals("G2101" to "0", orders()[1].goodsId to orders()[1].orderStatus)
        idle(1500)
    }
}
