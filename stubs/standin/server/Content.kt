// Stand-in for the app's backend server: the content it cannot compute (news, FAQ, hospitals, doctors,
// goods, illness types, version info, splash image, known recorders), read from content.json, and its endpoints.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

class Content(val json: JsonObject) {
    fun list(name: String, of: JsonObject = json): List<JsonObject> = (of.get(name) as? JsonArray)?.map { it.asJsonObject } ?: emptyList()
    fun obj(name: String): JsonObject = json.getAsJsonObject(name)
    fun goods(id: String) = list("goods").firstOrNull { it.s("goodsId") == id }
    fun doctor(id: String) = list("doctors").firstOrNull { it.s("id") == id }
    fun hospital(id: String) = list("hospitals").firstOrNull { it.s("hospital_id") == id }

    /** A file listed in "files", or the page of a news item or banner (served at "/" + its htmlPath). */
    fun file(path: String): String? = obj("files").s(path).ifEmpty { null }
        ?: (list("news") + obj("banners").entrySet().flatMap { list(it.key, obj("banners")) }).firstOrNull { "/" + it.s("htmlPath") == path }
            ?.let { "<html><head><meta charset=\"utf-8\"><title>${it.s("title")}</title></head><body>${it.s("htmlText")}</body></html>" }

    companion object {
        fun load(): Content {
            val text = Content::class.java.getResourceAsStream("/standin/server/content.json")?.use { it.reader().readText() }
                ?: File("stubs/standin/server/content.json").readText()
            return Content(JsonParser.parseString(text).asJsonObject)
        }
    }
}

internal fun JsonObject.s(k: String): String = get(k)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

internal fun JsonObject.pick(vararg k: String) = JsonObject().also { o -> k.forEach { n -> get(n)?.let { o.add(n, it) } } }

private val GOODS = arrayOf("goodsId", "price", "original_price", "goodsName", "number", "doctorId", "proceeds", "satus", "updateUser", "updateTime", "goodsType")
private val GOODS_LIST = arrayOf("goodsId", "price", "startTime", "isstop", "endTime", "goodsName", "goodsType", "number")

internal fun EcgServer.contentRoutes() {
    post("app/information/informationType") { Reply(datas = content.list("newsTypes")) }
    post("app/information/bannerList") { Reply(datas = content.list(this["isBanner"], content.obj("banners"))) }
    post("app/information/list") { page(content.list("news").filter { it.s("type") == this["type"] }) }
    post("app/information/queryInfmByType") {
        Reply(content.list("infoByType").firstOrNull { it.s("information_type") == this["information_type"] }?.pick("coverImg", "id")
            ?: throw ApiError(1303, "暂无数据"))
    }
    post("app/information/queryMemberSkipPath") { Reply(mapOf("skipPath" to baseUrl + content.json.s("vipPath"))) }
    post("app/faq/faqtype") { Reply(datas = content.list("faqTypes")) }
    post("app/faq/list") { page(content.list("faqs").filter { it.s("type") == this["type"] }) }
    post("app/hospital/findHospitalList4App") { Reply(datas = content.list("hospitals").filter { it.s("hospital_name").contains(this["hospital_name"]) }) }
    post("app/areaGroup/findAreaGroupList4App") {
        Reply(datas = content.list(this["hospital_id"], content.obj("areaGroups")).filter { it.s("area_name").contains(this["area_name"]) })
    }
    post("app/inquiry/inquiryDoctorList") { page(content.list("doctors"), pageKey = "page") }
    post("app/sick/list") { Reply(datas = content.list("illnesses")) }
    post("app/version/appCheck") { Reply(content.obj("version")) }
    post("app/notice/getAppUpgradeNotice") { Reply(content.obj("upgradeNotice")) }
    post("util/goods/goodsList") { Reply(datas = content.list("goods").filter { it.s("goodsType") == this["goodsType"] }.map { it.pick(*GOODS) }) }
    post("app/goods/goodsList") { Reply(datas = content.list("goods").filter { it.s("goodsType") == this["goodsType"] }.map { it.pick(*GOODS_LIST) }) }
    post("app/card/queryMemberCard") {
        val g = content.list("goods").firstOrNull { it.s("goodsType") == this["goodsType"] && it.s("isstop") != "1" } ?: throw ApiError(1303, "暂无可购买的会员卡")
        Reply(g.pick("createTime", *GOODS_LIST))
    }
    post("app/card/queryUpgradCardType") { Reply(datas = content.list(this["goodsType"], content.obj("upgrades"))) }
}
