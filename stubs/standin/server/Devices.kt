// Stand-in for the app's backend server: recorders (names, binding), their files and checks, the reports
// made from them, and asking doctors to read reports (paid with bought times, member rights or pharmacy times).
package standin.server

private val RIGHTS_DYNAMIC = listOf(21, 18)
private val RIGHTS_STATIC = listOf(20, 19)

/** Times left of rights [codes] on valid cards (month cards only, other cards only, or any: null). */
internal fun rightsLeft(a: Account, codes: List<Int>, month: Boolean?) =
    a.cards.filter { it.valid && (month == null || it.month == month) }.sumOf { c -> codes.sumOf { c.left[it] ?: 0 } }

/** Takes one time of [codes] from a valid card, or fails. */
internal fun takeRight(a: Account, codes: List<Int>, month: Boolean?) {
    for (c in a.cards.filter { it.valid && (month == null || it.month == month) }) for (code in codes) {
        val n = c.left[code] ?: 0
        if (n > 0) {
            c.left[code] = n - 1
            return
        }
    }
    throw ApiError(1304, "会员权益次数不足")
}

internal fun take(s: Stock?) {
    if (s == null || s.left <= 0) throw ApiError(1304, "剩余次数不足，请先购买")
    s.left--
}

private fun Req.file(): DataFile = state.files.lastOrNull { it.MAC == mac(this["MAC"]) && it.devfilename == this["devfilename"] }
    ?: throw ApiError(1303, "文件不存在")

private fun Req.record(id: String) = state.records.firstOrNull { it.id == id } ?: throw ApiError(1303, "报告不存在")

/** The last file started on the request's recorder. */
private fun Req.lastFile() = state.files.filter { it.MAC == mac(this["MAC"]) }.maxByOrNull { it.start } ?: throw ApiError(1303, "暂无数据")

/** Bean ReportData's fields for a list's summary: times the customer may still spend, and prices. */
private fun Req.summary(a: Account, static: Boolean): Map<String, Any> {
    val payer = user
    val k = if (static) "static" else "dynamic"
    val remain = a.stock[if (static) "5" else "2"]?.left ?: 0
    val year = rightsLeft(a, if (static) RIGHTS_STATIC else RIGHTS_DYNAMIC, false)
    val month = rightsLeft(a, listOf(if (static) 7 else 6), true)
    val drugstore = if (payer.roleType == "1") payer.stock["59"]?.left ?: 0 else 0
    val prices = content.list("goods").filter { it.s("goodsType") == if (static) "5" else "2" }.joinToString("/") { it.s("price") + "元" }
    return mapOf(
        "remainTimes" to remain, "${k}MemberTimes" to year, "${k}MemberTimes4Month" to month, "drugstoreDynamicMemberTimes" to drugstore,
        "totalTimes" to remain + year + month + drugstore, "goodsPrice" to prices, "goodsType" to (a.cards.lastOrNull()?.goods?.s("goodsType") ?: "")
    )
}

/** Pays a doctor's analysis of [r] in the way [type] names: 0 bought times, 1 year rights, 2 month rights, 3 the recorder's, 4 pharmacy times. */
private fun Req.sendToDoctor(r: Record, type: String) {
    if (r.recordStatus in listOf(3, 4, 6, 7)) throw ApiError(1311, "该报告已申请医生分析")
    val a = state.accounts[r.customer_id] ?: throw ApiError(1303, "用户不存在")
    when (type) {
        "0" -> take(a.stock[if (r.static) "5" else "2"])
        "1" -> takeRight(a, if (r.static) RIGHTS_STATIC else RIGHTS_DYNAMIC, false)
        "2" -> takeRight(a, listOf(if (r.static) 7 else 6), true)
        "3" -> if (state.devices[r.MAC]?.devChargeOrNot != 1) throw ApiError(1304, "该设备不含医生分析服务")
        "4" -> {
            take(user.stock["59"])
            state.drugstoreUses += DrugstoreUse(user.customer_id, a.customer_id)
            r.isDrugstore = 1
        }
        else -> throw ApiError(1001, "申请类型错误")
    }
    r.recordStatus = 3
    r.updateTime = now()
}

/** The file has reached the server: it is marked uploaded and its report made (with the automatic analysis). */
internal fun EcgServer.complete(f: DataFile, seconds: Int? = null) {
    if (f.end == 0L) f.end = now()
    f.fileState = 4
    f.uploadRate = "100"
    f.uploadlength = f.filelength
    if (f.record_id.isNotEmpty()) return
    val info = state.infos[f.customer_info_id]
    val r = Record(state.nextId(), f.MAC, info?.name?.ifEmpty { null } ?: info?.phone ?: "", seconds ?: ((f.end - f.start) / 1000).toInt(), f.start, f.is_static == 1, f.customer_id)
    state.records += r
    f.record_id = r.id
    if (f.serverfilepath.isEmpty()) f.serverfilepath = "/upload/ecg/${f.devfilename}.ecg"
    state.notify(f.customer_id, 7, "您的${if (r.static) "静态" else "动态"}心电自动分析报告已生成", r.id)
}

internal fun EcgServer.deviceRoutes() {
    val names: Req.() -> Reply = {
        val a = target()
        val known = this["MAC"].split(',').map { mac(it) }.mapNotNull { state.devices[it] }
        val data = LinkedHashMap<String, String>()
        known.forEach { data[it.MAC] = it.name }
        // the one bound to this customer also as bean device {MAC, name}
        known.firstOrNull { it.customer_id == a.customer_id }?.let { data["MAC"] = it.MAC; data["name"] = it.name }
        Reply(data, known.map { mapOf("MAC" to it.MAC, "name" to it.name) })
    }
    post("app/devname/findDevName", names)
    post("app/devname/findDevNameNew", names)
    post("app/devname/addDevName") {
        val address = mac(this["MAC"])
        state.devices.getOrPut(address) { Device(address, "") }.name = this["name"]
        Reply(desc = "修改成功")
    }
    post("app/devuser/findDevUser") {
        val a = target()
        Reply(datas = state.devices.values.filter { it.customer_id == a.customer_id }.map {
            mapOf("name" to it.name, "customer_id" to a.customer_id, "customername" to a.info.name, "MAC" to it.MAC, "devType" to it.devType)
        })
    }
    post("app/devuser/addDevUser") {
        val a = target()
        val d = state.devices[mac(this["MAC"])] ?: throw ApiError(1303, "设备不存在")
        if (d.customer_id != null && d.customer_id != a.customer_id) throw ApiError(1309, "该设备已被其他用户绑定")
        val gift = !d.everBound && d.heartHealthCard == "1"
        d.customer_id = a.customer_id
        d.everBound = true
        d.devType = this["devType"].toIntOrNull() ?: d.devType
        if (gift) content.list("goods").firstOrNull { it.s("goodsType") == "46" }?.let { credit(a, it, "G" + state.nextId()) }
        Reply(mapOf("heartHealthCard" to if (gift) "1" else "0"), desc = "绑定成功")
    }
    post("app/devuser/delMacUser") {
        val a = target()
        val d = state.devices[mac(this["MAC"])]?.takeIf { it.customer_id == a.customer_id } ?: throw ApiError(1303, "未绑定该设备")
        d.customer_id = null
        Reply(desc = "解绑成功")
    }
    post("app/devname/findDevChargeOrNo") { Reply(mapOf("devChargeOrNot" to (state.devices[mac(this["MAC"])]?.devChargeOrNot ?: 0))) }
    post("util/getConnectStatus") { Reply(mapOf("status" to state.files.any { it.MAC == mac(this["MAC"]) && it.fileState in 1..2 })) }

    post("app/Dev/addFile") {
        val a = user
        val address = mac(this["MAC"])
        if (address.isEmpty()) throw ApiError(1001, "请先连接设备")
        if (this["devfilename"].isEmpty()) throw ApiError(1001, "文件名不能为空")
        val info = state.infos[this["customer_info_id"]] ?: a.info
        state.files.filter { it.MAC == address && it.end == 0L }.forEach { it.end = now() }
        state.files += DataFile(state.nextId(), address, info.customer_id, info.id, this["devfilename"], if (this["is_static"] == "1") 1 else 0)
        Reply(desc = "记录已创建")
    }
    post("app/Dev/findFileList") {
        val address = mac(this["MAC"])
        val info = this["customer_info_id"]
        if (address.isEmpty() && info.isEmpty()) throw ApiError(1001, "请先连接设备")
        val list = state.files.filter {
            (address.isEmpty() || it.MAC == address) && (info.isEmpty() || it.customer_info_id == info) &&
                (this["devfilename"].isEmpty() || it.devfilename == this["devfilename"])
        }
        // the recorder's Wi-Fi upload goes on a step each time the list is asked for
        list.forEach {
            when (it.fileState) {
                2 -> complete(it)
                1 -> {
                    it.fileState = 2
                    it.uploadRate = "50"
                    it.uploadlength = it.filelength / 2
                }
            }
        }
        Reply(datas = list.reversed())
    }
    post("app/Dev/delFile") {
        val f = file()
        if (f.fileState in 1..2) throw ApiError(1312, "文件正在上传，请稍后再试")
        state.files.remove(f)
        Reply(desc = "删除成功")
    }
    post("app/Dev/endTest") {
        val f = state.files.lastOrNull { it.MAC == mac(this["MAC"]) && it.end == 0L } ?: throw ApiError(1303, "没有正在进行的监测")
        f.end = now()
        f.filelength = ((f.end - f.start) / 1000).toInt() * 2000
        if (f.is_static == 0) state.notify(f.customer_id, 2, "您有监测数据尚未上传，请连接设备后上传", f.id)
        Reply(desc = "监测已结束")
    }
    post("app/Dev/endAndUploadeStaticTest") {
        val f = file()
        val up = files.firstOrNull() ?: throw ApiError(1001, "请上传心电文件")
        f.serverfilepath = store("/upload/ecg", up)
        f.filelength = up.bytes.size
        server.complete(f, this["duration"].toIntOrNull())
        Reply(desc = "上传成功")
    }
    post("app/Dev/findDeviceFileStatus") { Reply(mapOf("fileStatus" to file().fileState.toString())) }
    post("app/Dev/findLastFileType") {
        val f = lastFile()
        Reply(mapOf("devfilename" to f.devfilename, "diffTime" to (if (f.end == 0L) now() else f.end) - f.start, "is_static" to f.is_static.toString()))
    }
    post("app/Dev/findLastFileStartTime") { Reply(mapOf("diff" to ((now() - lastFile().start) / 1000).toInt())) }
    post("app/record/addWiFI") {
        val f = file()
        if (f.fileState == 4) throw ApiError(1312, "文件已上传")
        f.fileState = 1
        f.uploadRate = "0"
        Reply(desc = "设备开始上传")
    }

    post("app/record/list") {
        val a = target()
        val status = this["recordStatus"].split(',').filter { it.isNotEmpty() }
        page(state.records.filter { !it.static && it.customer_id == a.customer_id && (status.isEmpty() || "${it.recordStatus}" in status) }
            .sortedByDescending { it.fileCreateTime }, summary(a, false))
    }
    post("app/staticrecord/list") {
        val a = target()
        page(state.records.filter { it.static && it.customer_id == a.customer_id && (this["static_record_id"].isEmpty() || it.id == this["static_record_id"]) }
            .sortedByDescending { it.fileCreateTime }, summary(a, true))
    }
    post("app/record/getRecordDetail") { Reply(record(this["recordId"])) }
    post("app/record/getRecordAnalysisPDF") {
        val r = record(this["recordId"])
        Reply(mapOf("createTime" to r.createTime, "id" to r.id, "record_id" to r.id, "result" to r.autoreport_path, "resultPath" to r.autoreport_path,
            "fileCreateTime" to r.fileCreateTime, "name" to r.name))
    }
    post("app/record/allotDoctor") {
        sendToDoctor(record(this["id"]), this["type"])
        Reply(desc = "已发送给医生")
    }
    post("app/staticrecord/alltoDoctor") {
        sendToDoctor(record(this["static_record_id"]), this["type"])
        Reply(desc = "已发送给医生")
    }
    post("app/record/findRecordList4Drugstore") {
        val s = target()
        page(state.drugstoreUses.filter { it.drugstore_customer_id == s.customer_id }.reversed().mapNotNull { u ->
            state.accounts[u.customer_id]?.let { userInfo(it) + ("createTime" to u.time) }
        })
    }
    post("app/record/countRecordNumber4DrugstoreCard") {
        val st = target().stock["59"] ?: Stock()
        Reply(mapOf("lastCardNum" to (st.left + 9) / 10, "cardNum" to st.buys, "dynamicSumTimes" to st.total, "freeDynamicSumTimes" to 0, "remainingTimes" to st.left))
    }
    post("app/record/add") {
        user
        val up = files.firstOrNull() ?: throw ApiError(1001, "请上传语音文件")
        Reply(mapOf("filePath" to store("/data/uploadFileTemp", up)), desc = "上传成功")
    }
}
