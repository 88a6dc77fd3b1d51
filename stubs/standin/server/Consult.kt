// Stand-in for the app's backend server: inquiries to the experts, inquiries to a doctor (with replies,
// images, reports and a comment), timed consultations with the customer's doctor, notices and feedback.
package standin.server

import com.google.gson.JsonObject

/** Rights codes of online consultations (year, common and month card). */
private val CONSULT_RIGHTS = listOf(10, 16, 17)

internal fun consultLeft(a: Account) = (a.stock["6"]?.left ?: 0) + rightsLeft(a, CONSULT_RIGHTS, null)

private fun consultTotal(a: Account) = (a.stock["6"]?.total ?: 0) + a.cards.filter { it.valid }.sumOf { c ->
    c.goods.getAsJsonArray("rights").map { it.asJsonObject }.filter { it.s("rightsCode").toInt() in CONSULT_RIGHTS }.sumOf { it.s("num").toInt() }
}

private fun spendConsult(a: Account) {
    val s = a.stock["6"]
    if (s != null && s.left > 0) s.left-- else takeRight(a, CONSULT_RIGHTS, null)
}

/** Bean ExpertDetailData of one message. */
private fun Req.detail(m: Msg, inquiryId: String, doctor: JsonObject? = null): Map<String, Any?> {
    val r = state.records.firstOrNull { it.id == m.record_id }
    return mapOf(
        "audioPath" to m.audioPath, "content" to m.content, "createTime" to fmt(m.time), "imagePath" to m.images.firstOrNull(), "type" to m.type,
        "inquiry_id" to inquiryId, "isEnd" to m.isEnd, "avatorImgPath" to (if (m.type == "2") doctor?.s("avatorImgPath") else null),
        "record_id" to m.record_id, "recordType" to m.recordType, "recordCreateTime" to r?.let { fmt(it.fileCreateTime, "yyyy-MM-dd HH:mm") },
        "recordStatus" to r?.recordStatus?.toString(), "reportFilePath" to r?.reportFilePath, "autoreportPath" to r?.autoreport_path, "remainTimer" to 0
    )
}

/** Bean ExpertDetailData summing up a consultation (or its absence). */
private fun Req.consultSummary(a: Account, c: Consult?): Map<String, Any?> = mapOf(
    "inquiry_id" to c?.id, "createTime" to c?.let { fmt(it.start) }, "createTimeDoc" to c?.let { fmt(it.start) }, "remainTimer" to (c?.remainTimer ?: 0L),
    "isEnd" to if (c?.ended == true) "Y" else "N", "avatorImgPath" to c?.doctor?.s("avatorImgPath"), "onlineRemainTimes" to consultLeft(a).toString(),
    "noticeNum" to (c?.noticeNum ?: "0"), "type" to "2"
)

private fun Req.consult(id: String) = state.consults.firstOrNull { it.id == id } ?: throw ApiError(1303, "咨询不存在")

private fun Req.inquiry() = state.inquiries.firstOrNull { it.id == this["inquiry_doctor_id"] } ?: throw ApiError(1303, "问诊不存在")

private fun Req.session(a: Account, recordId: String) = state.consults.lastOrNull { it.customer_id == a.customer_id && it.record_id == recordId }

private fun end(c: Consult) {
    c.ended = true
    c.msgs += Msg("3", "本次咨询已结束").also { it.isEnd = "Y" }
}

/** Bean InquiryDetailData of one message of a doctor inquiry. */
private fun Req.inquiryMsg(q: DocInquiry, m: Msg): Map<String, Any?> {
    val r = state.records.firstOrNull { it.id == m.record_id }
    return mapOf(
        "type" to m.type.toInt(), "createTime" to fmt(m.time), "isDialogValid" to q.isDialogValid, "isEvaluate" to q.isEvaluate,
        "record_id" to m.record_id, "recordCreateTime" to r?.let { fmt(it.fileCreateTime) }, "recordStatus" to r?.recordStatus,
        "reportFilePath" to r?.reportFilePath, "imagePath" to m.images, "content" to m.content
    )
}

internal fun EcgServer.consultRoutes() {
    // the experts
    post("app/inquiry/add") {
        val a = user
        if (this["content"].isEmpty() && this["imagePath"].isEmpty() && this["audioPath"].isEmpty()) throw ApiError(1001, "请填写病情描述")
        state.experts += Expert(state.nextId(), a.customer_id, this["type"], this["content"], this["imagePath"], this["audioPath"], this["recordId"])
        Reply(desc = "提交成功")
    }
    post("app/inquiry/list") {
        val a = user
        page(state.experts.filter { it.customer_id == a.customer_id }.reversed().map { e ->
            mapOf("audioPath" to e.audioPath, "content" to e.content, "createTime" to e.createTime, "cusReadTime" to e.cusReadTime,
                "docReadTime" to (e.msgs.lastOrNull { it.type == "2" }?.time ?: 0L), "id" to e.id, "imagePath" to e.imagePath,
                "noReadCount" to e.msgs.count { it.type == "2" && it.time > e.cusReadTime }, "type" to e.type)
        })
    }
    post("app/inquiry/details") {
        val e = state.experts.firstOrNull { it.id == this["inquiry_id"] } ?: throw ApiError(1303, "暂无数据")
        e.cusReadTime = now()
        val first = Msg("1", e.content, e.recordId, images = listOf(e.imagePath).filter { it.isNotEmpty() }, audioPath = e.audioPath)
        Reply(datas = (listOf(first) + e.msgs).map { detail(it, e.id) })
    }
    post("app/inquiry/addReply") {
        val e = state.experts.firstOrNull { it.id == this["inquiry_id"] } ?: throw ApiError(1303, "问诊不存在")
        if (this["content"].isEmpty()) throw ApiError(1001, "请输入内容")
        e.msgs += Msg("1", this["content"])
        Reply(desc = "发送成功")
    }

    // a doctor, by inquiry
    post("app/inquiry/isDialogValid") {
        val a = user
        val q = state.inquiries.lastOrNull { it.customer_id == a.customer_id && it.doctor.s("id") == this["doctor_id"] && it.isDialogValid == "1" }
        Reply(mapOf("isDialogValid" to if (q == null) "0" else "1", "inquiry_doctor_id" to (q?.id ?: "")))
    }
    post("app/inquiry/addByDoc") {
        val a = user
        val doctor = content.doctor(this["doctor_id"]) ?: throw ApiError(1303, "医生不存在")
        if (this["content"].isEmpty()) throw ApiError(1001, "请填写病情描述")
        val order = state.orders.values.firstOrNull { it.customerId == a.customer_id && it.goodsId == doctor.s("goodsId") && it.orderStatus == "1" && !it.used }
        if (order == null && doctor.s("price").toDoubleOrNull() != 0.0) throw ApiError(1304, "请先购买问诊服务")
        order?.used = true
        val info = state.infos[this["customer_info_id"]] ?: a.info
        val q = DocInquiry(state.nextId(), a.customer_id, info, doctor, this["content"], this["record_id"], order?.amount ?: "0", order?.orderId ?: "")
        q.msgs += Msg("1", this["content"], this["record_id"], images = this["imagePath"].split(',').filter { it.isNotEmpty() })
        state.inquiries += q
        Reply(mapOf("isDialogValid" to "1", "inquiry_doctor_id" to q.id), desc = "问诊已创建")
    }
    post("app/inquiry/addReplyByDoc") {
        val q = inquiry()
        if (q.isDialogValid != "1") throw ApiError(1312, "问诊已结束")
        if (this["content"].isEmpty() && this["record_id"].isEmpty() && this["imagePath"].isEmpty()) throw ApiError(1001, "请输入内容")
        q.msgs += Msg("1", this["content"], this["record_id"], images = this["imagePath"].split(',').filter { it.isNotEmpty() })
        Reply(desc = "发送成功")
    }
    post("app/inquiry/listByDoc") {
        val a = user
        page(state.inquiries.filter { it.customer_id == a.customer_id && (this["isDialogValid"].isEmpty() || it.isDialogValid == this["isDialogValid"]) }.reversed().map {
            mapOf("amount" to it.amount, "customer_info_id" to it.info.id, "orderStatus" to it.isDialogValid.toInt(), "content" to it.content,
                "doctor_id" to it.doctor.s("id"), "doctorName" to it.doctor.s("realName"), "createTime" to it.createTime, "name" to it.info.name,
                "id" to it.id, "customer_id" to it.customer_id, "department" to it.doctor.s("department"), "isDialogValid" to it.isDialogValid,
                "age" to (it.info.age.toIntOrNull() ?: 0))
        })
    }
    post("app/inquiry/listDetailsByDoc") {
        val q = inquiry()
        val r = state.records.firstOrNull { it.id == q.record_id }
        Reply(mapOf(
            "birthday" to q.info.f.getValue("birthday"), "classify" to "图文问诊", "amount" to q.amount, "gender" to q.info.gender, "orderId" to q.orderId,
            "orderStatus" to q.isDialogValid, "content" to q.content, "record_id" to q.record_id, "hospital" to q.doctor.s("hospital"),
            "doctorName" to q.doctor.s("realName"), "createTime" to q.createTime, "name" to q.info.name,
            "record_createTime" to r?.let { fmt(it.fileCreateTime) }, "department" to q.doctor.s("department"), "isDialogValid" to q.isDialogValid,
            "reportStatus" to (r?.recordStatus ?: 0), "filepath" to (r?.reportFilePath ?: "")
        ))
    }
    post("app/inquiry/detailsByDoc") {
        val q = inquiry()
        Reply(mapOf("type" to 0, "createTime" to fmt(q.createTime), "isDialogValid" to q.isDialogValid, "isEvaluate" to q.isEvaluate),
            q.msgs.map { inquiryMsg(q, it) })
    }
    post("app/Evaluate/add") {
        val a = user
        val q = inquiry()
        if (q.isEvaluate == "1") throw ApiError(1311, "您已评价过")
        val star = this["starLevel"].toIntOrNull()?.takeIf { it in 1..5 } ?: throw ApiError(1001, "请选择评分")
        q.comment = Comment(q.doctor.s("id"), a.info.name, state.nextId(), star, a.customer_id, this["content"], q.id)
        q.isEvaluate = "1"
        Reply(desc = "评价成功")
    }
    post("app/Evaluate/list") { Reply(datas = listOf(inquiry().comment ?: throw ApiError(1303, "暂无评价"))) }

    // the customer's doctor, by timed consultation
    post("app/inquiry/checkConsultDoc") {
        val a = user
        val c = session(a, "")
        if ((c == null || c.ended) && consultLeft(a) <= 0) throw ApiError(1306, "您的咨询服务权益已用完")
        Reply(mapOf(
            "customerId" to a.customer_id, "deductionNums" to "1", "doctorId" to (c?.doctor ?: content.list("doctors").first()).s("id"),
            "goodsType" to (a.cards.lastOrNull { it.valid }?.goods?.s("goodsType") ?: ""), "member_stockId_id" to "", "onlineRemainTimes" to consultLeft(a).toString(),
            "onlineTotalTimes" to consultTotal(a).toString(), "rightsCode" to "", "usedId" to (c?.id ?: ""), "isFinish" to if (c?.ended == true) "Y" else "N"
        ))
    }
    post("app/inquiry/addByConsultByDoc") {
        val a = user
        var c = session(a, this["record_id"])
        if (c == null || c.ended) {
            if (consultLeft(a) <= 0) throw ApiError(1306, "您的咨询服务权益已用完")
            spendConsult(a)
            c = Consult(state.nextId(), a.customer_id, content.list("doctors").first(), this["record_id"], this["recordType"])
            c.msgs += Msg("1", this["content"].ifEmpty { "您好" })
            state.consults += c
        }
        Reply(mapOf("doctor_id" to c.doctor.s("id"), "id" to c.id, "inquiry_doctor_id" to c.id))
    }
    post("app/inquiry/addReplyByConsultDoc") {
        val c = consult(this["inquiry_doctor_id"])
        if (c.ended || c.remainTimer <= 0) throw ApiError(1312, "咨询已结束")
        if (this["content"].isEmpty() && this["record_id"].isEmpty()) throw ApiError(1001, "请输入内容")
        c.msgs += Msg("1", this["content"], this["record_id"], this["recordType"])
        Reply(desc = "发送成功")
    }
    post("app/inquiry/stopConsultDoc") {
        val c = consult(this["inquiry_doctor_id"])
        if (!c.ended) end(c)
        Reply(mapOf("onlineRemainTimes" to consultLeft(state.accounts.getValue(c.customer_id)).toString()), desc = "咨询已结束")
    }
    post("app/inquiry/detailsByConsultDoc") {
        val a = target("customerId")
        val sessions = state.consults.filter { it.customer_id == a.customer_id && it.record_id == "" }
        val after = this["createTime"]
        val msgs = sessions.flatMap { c -> c.msgs.map { c to it } }.filter { after.isEmpty() || fmt(it.second.time) > after }.sortedByDescending { it.second.time }
        page(msgs.map { (c, m) -> detail(m, c.id, c.doctor) }, consultSummary(a, sessions.lastOrNull()))
    }
    post("app/inquiry/detailsByRec") {
        val a = user
        val c = state.consults.lastOrNull { it.record_id == this["recordId"] } ?: throw ApiError(1303, "暂无咨询")
        Reply(consultSummary(a, c), c.msgs.map { detail(it, c.id, c.doctor) })
    }
    post("app/inquiry/getValidConsultDoc") {
        val c = session(user, this["record_id"])
        Reply(mapOf("isValid" to when { c == null -> "0"; c.ended -> "2"; else -> "1" }, "inquiry_doctor_id" to (c?.id ?: "")))
    }
    post("app/inquiry/getPatientPhone") {
        val c = session(user, "")?.takeIf { !it.ended } ?: throw ApiError(1303, "当前没有进行中的咨询")
        c.noticeNum = "1"
        Reply(desc = "已通知医生联系您")
    }

    // notices
    post("app/notice/hasNewNotice") {
        val a = target()
        val fs = state.files.filter { it.MAC == mac(this["MAC"]) && it.customer_id == a.customer_id }
        Reply(mapOf("unreadnum" to state.notices.count { it.customer_id == a.customer_id && it.unread == 1 },
            "unUploadNum" to fs.count { it.fileState != 4 }, "devAllNum" to fs.size))
    }
    post("app/notice/typeList") {
        val a = target()
        Reply(datas = state.notices.filter { it.customer_id == a.customer_id }.groupBy { it.notice_type }.values.map { ns ->
            val last = ns.maxByOrNull { it.create_time }!!
            mapOf("create_time" to last.create_time, "notice_text" to last.notice_text, "notice_type" to "${last.notice_type}", "unreadnum" to ns.count { it.unread == 1 })
        }.sortedByDescending { it["create_time"] as Long })
    }
    post("app/notice/listDetail") {
        val a = target()
        page(state.notices.filter { it.customer_id == a.customer_id && "${it.notice_type}" == this["notice_type"] }.reversed())
    }
    post("app/notice/setNoticeIsRead") {
        (state.notices.firstOrNull { it.notice_id == this["notice_id"] } ?: throw ApiError(1303, "消息不存在")).unread = 0
        Reply(desc = "已读")
    }

    post("manager/feedback/insert") {
        if (this["content"].isBlank()) throw ApiError(1001, "反馈内容不能为空")
        if (this["content"].length > 500) throw ApiError(1001, "反馈内容不能超过500字")
        state.feedbacks += Feedback(this["type"], this["content"], this["user_phone"], this["user_id"])
        Reply(desc = "提交成功")
    }
}
