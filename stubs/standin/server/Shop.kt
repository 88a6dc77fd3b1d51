// Stand-in for the app's backend server: orders and payment (always unpaid until EcgServer.pay), bought
// times, member cards and their rights.
package standin.server

import com.google.gson.JsonObject

/** Gives [a] what [g] sells: a member card (goods with "rights") or times of its goodsType. */
internal fun credit(a: Account, g: JsonObject, orderId: String) {
    val rights = g.getAsJsonArray("rights")
    if (rights != null) {
        val c = Card(orderId, g, if (g.s("goodsType") == "53") "0" else "1", now())
        rights.forEach { c.left[it.asJsonObject.s("rightsCode").toInt()] = it.asJsonObject.s("num").toInt() }
        a.cards += c
    } else {
        val s = a.stock.getOrPut(g.s("goodsType")) { Stock() }
        val n = g.s("number").toIntOrNull() ?: 1
        s.total += n
        s.left += n
        s.buys++
    }
}

private fun Req.order() = state.orders[this["orderId"]] ?: throw ApiError(1303, "订单不存在")

/** Bean Rights of one right of card [c]. */
private fun rightsOf(c: Card, r: JsonObject): Map<String, Any> {
    val total = r.s("num").toInt()
    val left = c.left[r.s("rightsCode").toInt()] ?: 0
    return mapOf(
        "Month_num" to (if (c.month) total else 0), "isHave" to "1", "rightsDes" to r.s("rightsDes"), "rightsName" to r.s("rightsName"),
        "rightsCode" to r.s("rightsCode").toInt(), "Month_numUsed" to (if (c.month) left else 0),
        "Year_num" to (if (c.month) 0 else total), "Year_numUsed" to (if (c.month) 0 else left)
    )
}

private fun endOf(c: Card) = if (c.activeTime == 0L) "" else fmt(c.activeTime + (if (c.month) 30L else 365L) * 86_400_000)

internal fun EcgServer.shopRoutes() {
    post("util/pay/createOrder") {
        val a = target()
        val g = content.goods(this["goodsId"]) ?: throw ApiError(1303, "商品不存在")
        val o = Order(g.s("price"), state.nextId(), g.s("goodsId"), a.customer_id, g.s("goodsType"))
        o.isUpdate = this["isUpdate"].ifEmpty { "0" }
        state.orders[o.orderId] = o
        Reply(o, desc = "订单已创建")
    }
    post("util/pay/aliOrder") {
        val o = order()
        o.payType = "1"
        // The orderStr holds no sign or biz_content parameter, both of which Alipay's app payment
        // requires, so the Alipay SDK cannot complete a payment with it, unlike a real Alipay
        // order string.
        Reply(mapOf(
            "amount" to o.amount, "orderStr" to "app_id=standin&method=alipay.trade.app.pay&out_trade_no=${o.orderId}&total_amount=${o.amount}",
            "payType" to "1", "createTime" to o.createTime, "orderId" to o.orderId, "contentId" to o.contentId, "customerId" to o.customerId,
            "orderStatus" to o.orderStatus, "isRed" to "0", "updateTime" to now(), "contentType" to o.contentType
        ))
    }
    post("util/pay/weixinOrder") {
        val o = order()
        o.payType = "2"
        // Here sign is the hex of a Java String hashCode, not a WeChat Pay signature computed over
        // the request parameters with the merchant key, so WeChat would not accept a payment
        // request built from this reply.
        Reply(mapOf(
            "package" to "Sign=WXPay", "appid" to "wxstandin", "sign" to Integer.toHexString("${o.orderId}${o.amount}".hashCode()),
            "mch_id" to "1000000001", "body" to (content.goods(o.goodsId)?.s("goodsName") ?: ""), "noncestr" to state.nextId(),
            "prepay_id" to "wx${o.orderId}", "timestamp" to (now() / 1000).toString()
        ))
    }
    post("util/pay/isPaySuccess") {
        val o = order()
        state.payReturns += o.orderId
        Reply(mapOf("isSuccess" to if (o.orderStatus == "1") "1" else "0"))
    }

    post("util/stock/stockList") {
        val a = target("customerId")
        Reply(datas = a.stock.map { (type, s) ->
            mapOf("goodsType" to type, "customerId" to a.customer_id, "number" to s.left, "totalTimes" to s.total, "stockId" to "${a.customer_id}-$type",
                "dynamicSumTimes" to (if (type == "2") "${s.total}" else "0"), "staticSumTimes" to (if (type == "5") "${s.total}" else "0"),
                "updateTime" to now(), "endTime" to "")
        })
    }
    post("app/card/activateMonthCard") {
        val c = user.cards.firstOrNull { it.orderId == this["orderId"] } ?: throw ApiError(1303, "会员卡不存在")
        if (c.isUsed == "1") throw ApiError(1311, "该卡已激活")
        c.isUsed = "1"
        c.activeTime = now()
        Reply(desc = "激活成功")
    }
    post("app/card/myMemberCardList") {
        val a = target("customerId")
        Reply(datas = a.cards.reversed().map {
            mapOf("activeTime" to (if (it.activeTime == 0L) "" else fmt(it.activeTime)), "customerId" to a.customer_id, "isUsed" to it.isUsed,
                "orderNO" to it.orderId, "goodsType" to it.goods.s("goodsType"), "createTime" to fmt(it.createTime), "price" to it.goods.s("price"),
                "endTime" to endOf(it), "goodsName" to it.goods.s("goodsName"))
        })
    }
    post("app/card/queryMemberType") {
        val cards = target("customerId").cards.filter { it.valid }
        fun has(t: String) = if (cards.any { it.goods.s("goodsType") == t }) "1" else "0"
        Reply(mapOf("isCommonCustomer" to has("46"), "isMonthVIPCustomer" to has("53"), "isYearVIPCustomer" to has("21"), "isVIP" to if (cards.isEmpty()) "0" else "1"))
    }
    val cards: Req.() -> Reply = {
        val a = target("customerId")
        Reply(datas = a.cards.reversed().map { c ->
            mapOf("createTime" to fmt(c.createTime), "isUsed" to c.isUsed, "activeTime" to (if (c.activeTime == 0L) "" else fmt(c.activeTime)),
                "goodsId" to c.goods.s("goodsId"), "goodsName" to c.goods.s("goodsName"), "goodsType" to c.goods.s("goodsType"), "orderId" to c.orderId,
                "payType" to (state.orders[c.orderId]?.payType ?: ""), "price" to c.goods.s("price"),
                "rightsList" to c.goods.getAsJsonArray("rights").map { rightsOf(c, it.asJsonObject) }, "stockId" to c.orderId,
                "vipRange" to c.goods.s("vipRange"), "endTime" to endOf(c),
                "isUpgrade" to if (content.list(c.goods.s("goodsType"), content.obj("upgrades")).isEmpty()) "0" else "1")
        })
    }
    post("app/card/queryMemberCardsAndRights", cards)
    post("app/card/queryMemberCarRights", cards)
}
