// Stand-in for the app's backend server: the state it keeps in memory. Classes that are sent as they are
// carry exactly the field names of the app's beans; @Transient fields stay on the server.
package standin.server

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date

internal fun now() = System.currentTimeMillis()
internal fun fmt(ms: Long, pattern: String = "yyyy-MM-dd HH:mm:ss"): String = SimpleDateFormat(pattern).format(Date(ms))

/** A customer account (customer_id); [info] is its own customer_info record. */
class Account(val customer_id: String, var loginPhone: String, var passWord: String, val info: Info) {
    var roleType = "0"
    var drugstore_id = ""
    val createTime = now()
    /** Times bought, by goodsType: 2 dynamic and 5 static analyses, 6 consultations, 59 pharmacy card times. */
    val stock = LinkedHashMap<String, Stock>()
    /** Member cards: goodsType 21 year, 46 common, 53 month card. */
    val cards = mutableListOf<Card>()
    /** Pharmacy role: related customer_id → since (ms). */
    val customers = LinkedHashMap<String, Long>()
}

/** A customer_info record: the account's own (relation "0") or a family member (relation "1"). */
class Info(val id: String, val customer_id: String, relation: String = "0") {
    /** Fields by the names of the app's UserInfo / InquiryUser beans. */
    val f: MutableMap<String, Any?> = HashMap<String, Any?>().withDefault { "" }
    var name: String by f
    var gender: String by f
    var phone: String by f
    var age: String by f
    var avatorImgPath: String by f
    var hospital_id: String by f
    val createTime = now()

    init {
        f["relation"] = relation
    }
}

class Stock(var total: Int = 0, var left: Int = 0, var buys: Int = 0)

class Card(val orderId: String, val goods: JsonObject, var isUsed: String, val createTime: Long) {
    var activeTime = if (isUsed == "1") createTime else 0L
    /** rightsCode → times left */
    val left = LinkedHashMap<Int, Int>()
    val month get() = goods.s("goodsType") == "53"
    val valid get() = isUsed == "1" && now() < activeTime + (if (month) 30L else 365L) * 86_400_000
}

/** A recorder the server knows (MAC without colons, upper case); [customer_id] is who it is bound to. */
class Device(val MAC: String, var name: String, var devType: Int = 1, var devChargeOrNot: Int = 0, var heartHealthCard: String = "0") {
    var customer_id: String? = null
    var everBound = false
}

/** A recording on a recorder (bean DataFile); fileState 0 not uploaded, 1 ready, 2 uploading, 3 failed, 4 done. */
class DataFile(
    val id: String, val MAC: String, val customer_id: String, val customer_info_id: String,
    val devfilename: String, val is_static: Int
) {
    val name = devfilename
    val createTime = fmt(now())
    var fileState = 0
    var filelength = 0
    var record_id = ""
    var serverfilepath = ""
    var uploadlength = 0
    var uploadRate = "0"
    @Transient val start = now()
    @Transient var end = 0L
}

/** A report (bean ReportData); recordStatus 8 auto report done, 3 sent to a doctor, 6 doctor's report done. */
class Record(
    val id: String, val MAC: String, val name: String, val duration: Int, val fileCreateTime: Long,
    @Transient val static: Boolean, @Transient val customer_id: String
) {
    var reportFilePath = ""
    var recordStatus = 8
    var updateTime = now()
    var healthyAdvice = ""
    val static_record_id = if (static) id else ""
    val autoreport_path = "/upload/report/$id-auto.pdf"
    val heartWavePdfPath = if (static) "/upload/report/$id-wave.pdf" else ""
    var autoreport_path_doctor = ""
    var isDrugstore = 0
    var analyzeDiagnosis = ""
    var conclusion_template = ""
    @Transient val createTime = now()
}

/** A message in an expert inquiry, a doctor inquiry or a consultation: type 1 user, 2 doctor, 3 tip. */
class Msg(
    val type: String, val content: String, val record_id: String = "", val recordType: String = "",
    val images: List<String> = emptyList(), val audioPath: String = ""
) {
    val time = now()
    var isEnd = ""
}

/** An inquiry to the experts (inquiry/add). */
class Expert(val id: String, val customer_id: String, val type: String, val content: String, val imagePath: String, val audioPath: String, val recordId: String) {
    val createTime = now()
    var cusReadTime = 0L
    val msgs = mutableListOf<Msg>()
}

/** An inquiry to one doctor (inquiry/addByDoc); isDialogValid "1" going on, "2" finished. */
class DocInquiry(val id: String, val customer_id: String, val info: Info, val doctor: JsonObject, val content: String, val record_id: String, val amount: String, val orderId: String) {
    val createTime = now()
    var isDialogValid = "1"
    var isEvaluate = "0"
    var comment: Comment? = null
    val msgs = mutableListOf<Msg>()
}

class Comment(
    val doctor_id: String, val name: String, val id: String, val starLevel: Int,
    val customer_id: String, val content: String, val inquiry_doctor_id: String
) {
    val createTime = now()
}

/** A timed consultation with the customer's doctor (type 6), general ([record_id] "") or about one report. */
class Consult(val id: String, val customer_id: String, val doctor: JsonObject, val record_id: String, val recordType: String) {
    val start = now()
    var ended = false
    var noticeNum = "0"
    val msgs = mutableListOf<Msg>()
    val remainTimer get() = if (ended) 0L else maxOf(0L, 900L - (now() - start) / 1000)
}

/** A notice (bean MsgType2): 2 data not uploaded, 7 auto report, 4 / 40 doctor's report (dynamic / static). */
class Notice(val notice_id: String, @Transient val customer_id: String, val notice_type: Int, val notice_text: String, val content_id: String) {
    val create_time = now()
    var unread = 1
}

/** An order (bean Order); orderStatus "0" unpaid, "1" paid (only through [EcgServer.pay]). */
class Order(val amount: String, val orderId: String, val goodsId: String, val customerId: String, val contentType: String) {
    val contentId = goodsId
    var orderStatus = "0"
    @Transient var payType = ""
    @Transient var isUpdate = "0"
    @Transient var used = false
    @Transient val createTime = now()
}

class Feedback(val type: String, val content: String, val user_phone: String, val user_id: String) {
    val createTime = now()
}

/** A dynamic analysis paid with pharmacy card times. */
class DrugstoreUse(val drugstore_customer_id: String, val customer_id: String) {
    val time = now()
}

class State {
    /** The last SMS code issued for each phone. */
    val smsCodes = HashMap<String, String>()
    val accounts = LinkedHashMap<String, Account>()
    /** customer_info records by id: own ones and family members. */
    val infos = LinkedHashMap<String, Info>()
    /** token → customer_id */
    val tokens = HashMap<String, String>()
    /** Registered recorders by MAC (seeded from content.json "devices"). */
    val devices = LinkedHashMap<String, Device>()
    val files = mutableListOf<DataFile>()
    val records = mutableListOf<Record>()
    val orders = LinkedHashMap<String, Order>()
    val experts = mutableListOf<Expert>()
    val inquiries = mutableListOf<DocInquiry>()
    val consults = mutableListOf<Consult>()
    val notices = mutableListOf<Notice>()
    val feedbacks = mutableListOf<Feedback>()
    val drugstoreUses = mutableListOf<DrugstoreUse>()
    /** Uploaded files by the path they are served at. */
    val uploads = HashMap<String, ByteArray>()
    /** Every message the live-ECG WebSocket received. */
    val socketTexts = mutableListOf<String>()
    val socketBytes = mutableListOf<ByteArray>()
    /** Every API path asked, in order; orderIds asked about with isPaySuccess. */
    val calls = mutableListOf<String>()
    val payReturns = mutableListOf<String>()
    private var seq = 1000

    fun nextId() = (++seq).toString()

    fun account(phone: String) = accounts.values.firstOrNull { it.loginPhone == phone }

    fun newAccount(phone: String, password: String): Account {
        val id = nextId()
        val a = Account(id, phone, password, Info(nextId(), id))
        a.info.phone = phone
        accounts[id] = a
        infos[a.info.id] = a.info
        return a
    }

    fun notify(customerId: String, type: Int, text: String, contentId: String) {
        notices += Notice(nextId(), customerId, type, text, contentId)
    }

    internal fun clear(content: Content) {
        listOf(smsCodes, accounts, infos, tokens, devices, orders, uploads).forEach { it.clear() }
        listOf(files, records, experts, inquiries, consults, notices, feedbacks, drugstoreUses, socketTexts, socketBytes, calls, payReturns).forEach { it.clear() }
        seq = 1000
        content.list("devices").forEach {
            val d = Device(mac(it.s("MAC")), it.s("name"), it.s("devType").toIntOrNull() ?: 1, it.s("devChargeOrNot").toIntOrNull() ?: 0, it.s("heartHealthCard"))
            devices[d.MAC] = d
        }
    }
}

internal fun mac(s: String) = s.replace(":", "").trim().uppercase()
