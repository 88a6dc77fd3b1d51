// Stand-in for the app's backend server: accounts (SMS codes, register, log in, tokens, passwords, phone,
// deletion), user info, pictures, hospital, family members and the pharmacy role's customers.
package standin.server

import java.util.UUID
import kotlin.random.Random

private val INFO_FIELDS = listOf("name", "gender", "height", "weight", "age", "birthday", "phone", "emergencyPhone", "address", "illnessHistory", "avatorImgPath")

private fun phoneOk(phone: String) {
    if (phone.isEmpty()) throw ApiError(1001, "手机号不能为空")
    if (!Regex("1\\d{10}").matches(phone)) throw ApiError(1001, "手机号格式不正确")
}

private fun pswOk(psw: String) {
    if (psw.length < 6) throw ApiError(1001, "请输入6位以上的密码")
}

private fun Req.known(phone: String): Account {
    phoneOk(phone)
    return state.account(phone) ?: throw ApiError(1302, "该手机号未注册")
}

/** The SMS code sent to [phone] must be the request's "code"; it is used up. */
private fun Req.checkCode(phone: String) {
    if (state.smsCodes[phone] == null || state.smsCodes[phone] != this["code"]) throw ApiError(1008, "验证码错误")
    state.smsCodes.remove(phone)
}

private fun Req.loginData(a: Account): Map<String, Any> {
    val token = UUID.randomUUID().toString().replace("-", "")
    state.tokens[token] = a.customer_id
    return mapOf(
        "avatorImgPath" to a.info.avatorImgPath, "createTime" to a.createTime, "customerInfo_id" to a.info.id,
        "id" to a.customer_id, "loginPhone" to a.loginPhone, "name" to a.info.name, "passWord" to "", "status" to "0",
        "updateTime" to a.createTime, "version" to 0, "token" to token, "roleType" to a.roleType, "drugstore_id" to a.drugstore_id
    )
}

/** Bean UserInfo of [i] (a customer_info record of [a]). */
internal fun Req.userInfo(a: Account, i: Info = a.info): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    listOf("attending_id", "avatorImgPath", "birthday", "doctor_id", "gender", "height", "illnessHistory", "name", "phone", "relation",
        "emergencyPhone", "address", "weight", "yl_hospital_name", "hospital_another_name", "yl_hospital_id", "hospital_id", "hospital_name",
        "area_name", "area_group_id", "doctorGroupName", "service_area_group_id", "attendGroupName", "attending_area_group_id", "no"
    ).forEach { map[it] = i.f.getValue(it) }
    map += mapOf(
        "loginPhone" to a.loginPhone, "createTime" to i.createTime, "customer_id" to a.customer_id, "id" to i.id, "passWord" to "",
        "status" to "0", "updateTime" to now(), "version" to 0, "state" to "0", "roleType" to a.roleType, "drugstore_id" to a.drugstore_id,
        "SN" to (state.devices.values.firstOrNull { it.customer_id == a.customer_id }?.MAC ?: "")
    )
    return map
}

private fun Req.setInfo(i: Info) {
    INFO_FIELDS.forEach { k -> p[k]?.let { i.f[k] = it } }
}

internal fun Req.store(dir: String, u: Upload): String {
    val path = "$dir/${state.nextId()}_${u.fileName.replace(Regex("[^\\w.-]"), "")}"
    state.uploads[path] = u.bytes
    return path
}

internal fun EcgServer.accountRoutes() {
    post("util/sendSmsCode") {
        phoneOk(this["loginPhone"])
        val code = Random.nextInt(1000, 10000).toString()
        state.smsCodes[this["loginPhone"]] = code
        Reply(mapOf("sms" to code), desc = "验证码已发送")
    }
    post("app/customer/checkMobile") {
        phoneOk(this["loginPhone"])
        if (state.account(this["loginPhone"]) != null) throw ApiError(1007, "该手机号已注册")
        Reply(desc = "该手机号未注册")
    }
    post("app/customer/register") {
        val phone = this["loginPhone"]
        phoneOk(phone)
        if (state.account(phone) != null) throw ApiError(1007, "该手机号已注册")
        pswOk(this["passWord"])
        checkCode(phone)
        Reply(loginData(state.newAccount(phone, this["passWord"])), desc = "注册成功")
    }
    post("app/customer/loginByPass") {
        val a = known(this["loginPhone"])
        if (a.passWord.isEmpty() || a.passWord != this["passWord"]) throw ApiError(1303, "账号或密码错误")
        Reply(loginData(a), desc = "登录成功")
    }
    post("app/customer/loginByCode") {
        val a = known(this["loginPhone"])
        checkCode(a.loginPhone)
        Reply(loginData(a), desc = "登录成功")
    }
    post("app/customer/logout") {
        state.tokens.remove(this["token"])
        Reply(desc = "已退出登录")
    }
    post("app/customer/updateCustomerPassword") {
        val a = user
        pswOk(this["passWord"])
        a.passWord = this["passWord"]
        Reply(desc = "密码设置成功")
    }
    post("app/customer/resetCustomerPassword") {
        val a = user
        if (a.passWord != this["oldPassWord"]) throw ApiError(1303, "原密码错误")
        pswOk(this["passWord"])
        a.passWord = this["passWord"]
        Reply(desc = "密码修改成功")
    }
    post("app/customer/getBackPass") {
        val a = known(this["loginPhone"])
        pswOk(this["passWord"])
        checkCode(a.loginPhone)
        a.passWord = this["passWord"]
        Reply(desc = "密码重置成功")
    }
    post("app/customer/updateCustomerLoginPhone") {
        val a = user
        val phone = this["loginPhone"]
        phoneOk(phone)
        if (state.account(phone) != null) throw ApiError(1007, "该手机号已注册")
        checkCode(phone)
        a.loginPhone = phone
        a.info.phone = phone
        Reply(desc = "手机号码更换成功")
    }
    post("app/customer/deleteCustomer") {
        val a = user
        checkCode(a.loginPhone)
        state.accounts.remove(a.customer_id)
        state.infos.values.removeAll { it.customer_id == a.customer_id }
        state.tokens.values.removeAll { it == a.customer_id }
        state.devices.values.filter { it.customer_id == a.customer_id }.forEach { it.customer_id = null }
        state.accounts.values.forEach { it.customers.remove(a.customer_id) }
        Reply(desc = "注销成功")
    }
    post("app/customer/customerInfo") {
        user
        val i = state.infos[this["id"]] ?: throw ApiError(1303, "用户不存在")
        Reply(userInfo(state.accounts.getValue(i.customer_id), i))
    }
    post("app/customer/updateCustomerInfo") {
        val i = state.infos[this["id"]] ?: user.info
        setInfo(i)
        Reply(desc = "保存成功")
    }
    post("util/savepictures") {
        if (files.isEmpty()) throw ApiError(1001, "请选择图片")
        Reply(datas = files.map { mapOf("relativePath" to store("/upload/pictures", it)) }, desc = "上传成功")
    }
    post("app/customer/setCustomerHospitalInfo") {
        val i = state.infos[this["id"]] ?: user.info
        val h = content.hospital(this["hospital_id"]) ?: throw ApiError(1303, "未找到该医院")
        i.f += mapOf("hospital_id" to h.s("hospital_id"), "hospital_name" to h.s("hospital_name"), "hospital_another_name" to h.s("title"))
        Reply(desc = "信息更新成功")
    }
    post("app/customer/customerRelationInfo") {
        val a = target()
        Reply(datas = state.infos.values.filter { it.customer_id == a.customer_id && it.f["relation"] != "0" }.map {
            mapOf("id" to it.id, "name" to it.name, "gender" to (it.gender.toIntOrNull() ?: 0), "height" to it.f.getValue("height"),
                "weight" to it.f.getValue("weight"), "age" to it.age)
        })
    }
    post("app/customer/saveCustomerRelationByPd") {
        val a = target()
        if (this["name"].isEmpty()) throw ApiError(1001, "请填写咨询人名字")
        val i = Info(state.nextId(), a.customer_id, this["relation"].ifEmpty { "1" })
        setInfo(i)
        state.infos[i.id] = i
        Reply(desc = "保存成功")
    }
    post("app/customer/deleteCustomerFamily") {
        val a = user
        val i = state.infos[this["id"]]?.takeIf { it.f["relation"] != "0" && (it.customer_id == a.customer_id || a.customers.containsKey(it.customer_id)) }
            ?: throw ApiError(1303, "咨询人不存在")
        state.infos.remove(i.id)
        Reply(desc = "删除成功")
    }

    // Pharmacy role (roleType "1"): its customers
    post("app/drugstore/saveDrugstoreAndCustomerRelation") {
        val s = user
        if (s.roleType != "1") throw ApiError(1310, "当前账号不是门店账号")
        phoneOk(this["phone"])
        val c = state.account(this["phone"]) ?: state.newAccount(this["phone"], "")
        setInfo(c.info)
        s.customers.putIfAbsent(c.customer_id, now())
        Reply(desc = "保存成功")
    }
    post("app/drugstore/findCustomerList") {
        val s = user
        page(s.customers.entries.reversed().mapNotNull { (id, since) -> state.accounts[id]?.let { userInfo(it) + ("createTime" to since) } })
    }
    post("app/drugstore/deleteRelation") {
        val s = user
        s.customers.remove(this["customer_id"]) ?: throw ApiError(1303, "用户不存在")
        state.devices[mac(this["MAC"])]?.takeIf { it.customer_id == this["customer_id"] }?.customer_id = null
        Reply(desc = "已解绑")
    }
}
