/*
 * Wraps the app's backend endpoints as functions that each build an EasyHttp POST with form
 * parameters and return the response body as an RxJava Observable<String>; parsing and subscribing
 * are left to the caller, except in getWifiState, which subscribes itself. Paths are relative, so
 * EasyHttp resolves them against its own base URL, while baseUrl, imageServer, ipport and
 * websocket expose server locations that the ecg.server system property can redirect. Calls made
 * for the signed-in user read EcgApp.userInfo at call time, either directly or through the
 * customer_id and id getters, which switch to the selected family member when roleType is "1".
 * Device calls mostly take the MAC from getMacAddress, which reads BLE connection state, the
 * current device and a saved preference.
 */
package com.daltario.ecg.api

import android.content.ContextWrapper
import android.os.Build

import androidx.lifecycle.LifecycleOwner

import com.lxj.androidktx.core.sp
import com.daltario.ecg.EcgApp
import com.daltario.ecg.bean.InquiryUser
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.utils.SharedPreferenceUtils
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import com.zhouyou.http.EasyHttp

import io.reactivex.Observable

import java.io.File


/**
 * Holds no mutable state of its own; each getter and request reads user, device and property state
 * afresh, so two identical calls can send different identifiers if the login, the selected user or
 * the BLE connection changed in between.
 */
object Apis {

    // 服务器地址设置：JVM 属性 ecg.server（host:port）设置时，代码里的所有地址都指向该服务器
    private val server: String? get() = System.getProperty("ecg.server")
    fun url(address: String) = server?.let { address.replaceFirst(Regex("^(http|ws)s?://[^/]+"), "\$1://$it") } ?: address
    /**
     * A getter rather than a stored value, so it reflects ecg.server as it is at each access;
     * imageServer below resolves to the same location.
     */
    val baseUrl get() = url("https://api.ecg.example:8091")
    val imageServer get() = url("https://api.ecg.example:8091")

    /**
     * Endpoint paths carry no host, which is why a single base URL on EasyHttp decides where every
     * request below goes.
     */
    private const val URL_REG = "/YLAPI/Api/app/customer/register"
    private const val URL_SET_PSW = "/YLAPI/Api/app/customer/updateCustomerPassword"
    private const val URL_CHANGE_PSW = "/YLAPI/Api/app/customer/resetCustomerPassword"
    private const val URL_FIND_PSW = "/YLAPI/Api/app/customer/getBackPass"
    private const val URL_SET_PHONE = "/YLAPI/Api/app/customer/updateCustomerLoginPhone"
    private const val URL_DELETE_USER = "/YLAPI/Api/app/customer/deleteCustomer"
    private const val URL_LOGIN_BY_PASS = "/YLAPI/Api/app/customer/loginByPass"
    private const val URL_LOGIN_BY_CODE = "/YLAPI/Api/app/customer/loginByCode"
    private const val URL_LOGOUT = "/YLAPI/Api/app/customer/logout"
    private const val URL_CHECK_MOBILE = "/YLAPI/Api/app/customer/checkMobile"
    private const val URL_SEND_SMS = "/YLAPI/Api/util/sendSmsCode"
    private const val URL_GET_USERINFO = "/YLAPI/Api/app/customer/customerInfo"
    private const val URL_USERINFO_SAVA = "/YLAPI/Api/app/customer/updateCustomerInfo"
    private const val URL_SAVE_IMGS = "/YLAPI/Api/util/savepictures"
    private const val URL_HOSPITAL_SAVA = "/YLAPI/Api/app/customer/setCustomerHospitalInfo"
    private const val URL_NEWS_LIST = "/YLAPI/Api/app/information/list"
    private const val URL_NEWS_TYPE = "/YLAPI/Api/app/information/informationType"
    private const val URL_NEWS_BANNER = "/YLAPI/Api/app/information/bannerList"
    private const val URL_FEEDBACK = "/YLAPI/Api/manager/feedback/insert"
    private const val URL_GET_DEVICE_NAME = "/YLAPI/Api/app/devname/findDevName"
    private const val URL_GET_DEVICE_NAME_NEW = "/YLAPI/Api/app/devname/findDevNameNew"
    private const val URL_FAQ_TYPE = "/YLAPI/Api/app/faq/faqtype"
    private const val URL_FAQ_LIST = "/YLAPI/Api/app/faq/list"
    /**
     * Despite its name, this path is posted by addSound, and URL_REPORT_UPDATE below is posted by
     * updateReport.
     */
    private const val URL_EXPERT_ADD_SOUND = "/YLAPI/Api/app/record/add"
    private const val URL_EXPERT_LIST = "/YLAPI/Api/app/inquiry/list"
    private const val URL_EXPERT_DETAIL = "/YLAPI/Api/app/inquiry/details"
    private const val URL_EXPERT_ADD = "/YLAPI/Api/app/inquiry/add"
    private const val URL_EXPERT_ADD_REPLY = "/YLAPI/Api/app/inquiry/addReply"
    private const val URL_REPORT_UPDATE = "/YLAPI/Api/app/record/addWiFI"
    private const val URL_DATA_LIST = "/YLAPI/Api/app/Dev/findFileList"
    private const val URL_REPORT_LIST = "/YLAPI/Api/app/record/list"
    private const val URL_REPORT_STATIC_LIST = "/YLAPI/Api/app/staticrecord/list"
    private const val URL_DATA_DEL = "/YLAPI/Api/app/Dev/delFile"
    private const val URL_DATA_ADD = "/YLAPI/Api/app/Dev/addFile"
    private const val URL_STOP_CHECK = "/YLAPI/Api/app/Dev/endTest"
    private const val URL_DATA_UPDATE = "/YLAPI/Api/app/Dev/endAndUploadeStaticTest"
    private const val FIND_DEVICE_FILE = "/YLAPI/Api/app/Dev/findDeviceFileStatus"
    private const val URL_REPORT_INFO = "/YLAPI/Api/app/record/getRecordDetail"
    private const val URL_REPORT_TO_DOC = "/YLAPI/Api/app/record/allotDoctor"
    private const val URL_REPORT_SESSION_CHECK = "/YLAPI/Api/app/inquiry/detailsByRec"
    private const val URL_REPORT_STATIC_TO_DOC = "/YLAPI/Api/app/staticrecord/alltoDoctor"
    private const val URL_REPORT_AUTO = "/YLAPI/Api/app/record/getRecordAnalysisPDF"
    private const val URL_CHECK_TYPE = "/YLAPI/Api/app/Dev/findLastFileType"
    private const val URL_CHECK_OFFSET = "/YLAPI/Api/app/Dev/findLastFileStartTime"
    private const val GET_AREAGROUP_LIST = "/YLAPI/Api/app/areaGroup/findAreaGroupList4App"
    private const val GET_HOSPITAL_LIST = "/YLAPI/Api/app/hospital/findHospitalList4App"
    private const val DRUG_DELETE_RELATION = "/YLAPI/Api/app/drugstore/deleteRelation"
    private const val DRUG_FIND_CUSTOMER_LIST = "/YLAPI/Api/app/drugstore/findCustomerList"
    private const val DRUG_CUSTOMER_RELATION = "/YLAPI/Api/app/drugstore/saveDrugstoreAndCustomerRelation"
    private const val RECORD_DRUG_STORE = "/YLAPI/Api/app/record/findRecordList4Drugstore"
    private const val RECORD_COUNT_DRUGSTORE_NUMBER = "/YLAPI/Api/app/record/countRecordNumber4DrugstoreCard"
    private const val IS_PAYSUCCESS = "/YLAPI/Api/util/pay/isPaySuccess"
    private const val MEMBER_CARD_LIST = "/YLAPI/Api/app/card/myMemberCardList"

    /**
     * Used by getBindDevice, addBindDevice and unBindDevice, all keyed by the role-switched
     * customer_id.
     */
    private const val URL_DEVICE_BINDED = "/YLAPI/Api/app/devuser/findDevUser"
    private const val URL_DEVICE_ADD = "/YLAPI/Api/app/devuser/addDevUser"
    private const val URL_DEVICE_REMOVE = "/YLAPI/Api/app/devuser/delMacUser"

    /**
     * Notice endpoints: unread check, type list, per-type detail list and mark-as-read, used by
     * getMsgCount, getMsgList, getMsgList2 and readMsg.
     */
    private const val URL_MSG_UNREAD = "/YLAPI/Api/app/notice/hasNewNotice"
    private const val URL_MSG_LIST = "/YLAPI/Api/app/notice/typeList"
    private const val URL_MSG_LIST2 = "/YLAPI/Api/app/notice/listDetail"
    private const val URL_MSG_READ = "/YLAPI/Api/app/notice/setNoticeIsRead"

    private const val URL_INQUIRY_COMMENT = "/YLAPI/Api/app/Evaluate/add"
    private const val URL_INQUIRY_COMMENT_LIST = "/YLAPI/Api/app/Evaluate/list"

    /**
     * Purchase flow endpoints used by getGoodsList, createOrder, alipay and wxpay.
     */
    private const val URL_GOODS_LIST = "/YLAPI/Api/util/goods/goodsList"
    private const val URL_ORDER_CREATE = "/YLAPI/Api/util/pay/createOrder"
    private const val URL_ORDER_ALIPAY = "/YLAPI/Api/util/pay/aliOrder"
    private const val URL_ORDER_WXPAY = "/YLAPI/Api/util/pay/weixinOrder"

    private const val URL_MY_EQUITY = "/YLAPI/Api/util/stock/stockList"

    /**
     * Doctor-facing inquiry endpoints; the user list, delete and add calls manage the people an
     * inquiry can be made for.
     */
    private const val URL_INQUIRY_CHECK_HAS = "/YLAPI/Api/app/inquiry/isDialogValid"
    private const val URL_INQUIRY_USER_LIST = "/YLAPI/Api/app/customer/customerRelationInfo"
    private const val URL_INQUIRY_USER_DEL = "/YLAPI/Api/app/customer/deleteCustomerFamily"

    private const val URL_INQUIRY_USER_ADD = "/YLAPI/Api/app/customer/saveCustomerRelationByPd"
    private const val URL_INQUIRY_ADD = "/YLAPI/Api/app/inquiry/addByDoc"
    private const val URL_INQUIRY_ADD_REPLY = "/YLAPI/Api/app/inquiry/addReplyByDoc"

    /**
     * Read by getDocterList, getInquiryOrderList, getInquiryOrderDetail and getInquiryDetail.
     */
    private const val URL_DOCTER_LIST = "/YLAPI/Api/app/inquiry/inquiryDoctorList"
    private const val URL_INQUIRY_ORDER_LIST = "/YLAPI/Api/app/inquiry/listByDoc"
    private const val URL_INQUIRY_ORDER_DETAIL = "/YLAPI/Api/app/inquiry/listDetailsByDoc"
    private const val URL_INQUIRY_DETAIL = "/YLAPI/Api/app/inquiry/detailsByDoc"

    private const val GET_NUM_CARD = "/YLAPI/Api/app/card/queryMemberCard"
    private const val URL_SICK_TYPE = "/YLAPI/Api/app/sick/list"

    private const val GET_CARD_TYPE = "/YLAPI/Api/app/card/queryMemberType"
    private const val GET_CARD_INFO = "/YLAPI/Api/app/card/queryMemberCarRights"

    private const val GET_CARD_LIST = "/YLAPI/Api/app/card/queryMemberCardsAndRights"
    private const val GET_VIP_PATH = "/YLAPI/Api/app/information/queryMemberSkipPath"

    /**
     * Consult endpoints; every call that uses them sends type "6".
     */
    private const val GET_VALID_CONSULT_DOC = "/YLAPI/Api/app/inquiry/getValidConsultDoc"
    private const val ADD_BYCONSULT = "/YLAPI/Api/app/inquiry/addByConsultByDoc"
    private const val CHECK_BYCONSULT = "/YLAPI/Api/app/inquiry/checkConsultDoc"
    private const val ADD_REPLY_BY_CONSULT = "/YLAPI/Api/app/inquiry/addReplyByConsultDoc"
    private const val STOP_CONSULT = "/YLAPI/Api/app/inquiry/stopConsultDoc"
    private const val DETAIL_BY_CONSULT = "/YLAPI/Api/app/inquiry/detailsByConsultDoc"

    private const val UPDATE_CARD_TYPE = "/YLAPI/Api/app/card/queryUpgradCardType"
    private const val GET_SPLASH_IMG = "/YLAPI/Api/app/information/queryInfmByType"
    private const val CHECKT_IS_UPDATE = "/YLAPI/Api/app/notice/getAppUpgradeNotice"
    private const val CHECK_VERSION = "/YLAPI/Api/app/version/appCheck"
    private const val URL_CHECK_WIFI = "/YLAPI/Api/util/getConnectStatus"

    private const val FIND_DEV_CHARGE_OR_NO = "/YLAPI/Api/app/devname/findDevChargeOrNo"
    private const val ACTIVATE_CARD = "/YLAPI/Api/app/card/activateMonthCard"
    private const val GOODS_LIST = "/YLAPI/Api/app/goods/goodsList"

    private const val PATIENT_PHONE = "/YLAPI/Api/app/inquiry/getPatientPhone"

    /**
     * Returns the override exactly as given (expected as host:port) and falls back to a fixed
     * host:port; unlike url() there is no scheme to rewrite.
     */
    val ipport get() = server ?: "203.0.113.10:23333"
    /**
     * Passes through url(), so an override also downgrades the scheme from wss to ws while keeping
     * the /websocket path.
     */
    val websocket get() = url("wss://203.0.113.10:23330/websocket")

    // 角色为 1 时优先使用当前选中的用户
    private val customer_id get() = if (EcgApp.userInfo?.roleType == "1") (SharedPreferenceUtils.getSelectUser()?.customer_id ?: EcgApp.userInfo?.customer_id).toString() else EcgApp.userInfo?.customer_id.orEmpty()
    /**
     * Follows the same rule as customer_id but reads the id field: for roleType "1" the selected
     * user's id wins, falling back to the signed-in user's id, and any other role gets the
     * signed-in user's id or an empty string. It is sent as customer_info_id in getDataList and
     * addFile.
     */
    private val id get() = if (EcgApp.userInfo?.roleType == "1") (SharedPreferenceUtils.getSelectUser()?.id ?: EcgApp.userInfo?.id).toString() else EcgApp.userInfo?.id.orEmpty()

    /**
     * Sends the device model, the Android release as "Android <release>" and the push token, or an
     * empty string when none is stored, together with the credentials; the same three device
     * fields go with both login calls.
     */
    fun reg(loginPhone: String, passWord: String, code: String) =
        EasyHttp.post(URL_REG)
            .params("loginPhone", loginPhone)
            .params("passWord", passWord)
            .params("code", code)
            .params("phone_model", Build.MODEL)
            .params("phone_version", "Android ${Build.VERSION.RELEASE}")
            .params("device_tokens", EcgApp.device_tokens ?: "")
            .execute(String::class.java)!!

    /**
     * Uses the signed-in account's customer_id directly rather than the role-switched getter, so
     * it always targets the account owner; changePsw, setPhone and deleteUser do the same.
     */
    fun setPsw(passWord: String) = EasyHttp.post(URL_SET_PSW).params("id", EcgApp.userInfo?.customer_id)
        .params("passWord", passWord).execute(String::class.java)!!

    /**
     * Sends the old password alongside the new one under oldPassWord and passWord.
     */
    fun changePsw(oldPass: String, passWord: String) =
        EasyHttp.post(URL_CHANGE_PSW).params("id", EcgApp.userInfo?.customer_id).params("oldPassWord", oldPass)
            .params("passWord", passWord).execute(String::class.java)!!

    /**
     * Needs no signed-in user; the phone number and SMS code are the only identifying values sent.
     */
    fun findPsw(loginPhone: String, passWord: String, code: String) =
        EasyHttp.post(URL_FIND_PSW).params("loginPhone", loginPhone).params("passWord", passWord)
            .params("code", code).execute(String::class.java)!!

    /**
     * The new number goes as loginPhone with the SMS code obtained for it.
     */
    fun setPhone(phone: String, code: String) = EasyHttp.post(URL_SET_PHONE).params("id", EcgApp.userInfo?.customer_id)
        .params("loginPhone", phone).params("code", code).execute(String::class.java)!!

    /**
     * Identifies the account by the owner's customer_id plus an SMS code.
     */
    fun deleteUser(code: String) = EasyHttp.post(URL_DELETE_USER).params("id", EcgApp.userInfo?.customer_id)
        .params("code", code).execute(String::class.java)!!

    /**
     * Password login; sends the same device fields as reg.
     */
    fun loginByPass(loginPhone: String, passWord: String) =
        EasyHttp.post(URL_LOGIN_BY_PASS).params("loginPhone", loginPhone).params("passWord", passWord)
            .params("phone_model", Build.MODEL).params("phone_version", "Android ${Build.VERSION.RELEASE}")
            .params("device_tokens", EcgApp.device_tokens ?: "")
            .execute(String::class.java)!!

    /**
     * Code login; same fields as loginByPass with the SMS code in place of the password.
     */
    fun loginByCode(loginPhone: String, code: String) =
        EasyHttp.post(URL_LOGIN_BY_CODE).params("loginPhone", loginPhone).params("code", code)
            .params("phone_model", Build.MODEL).params("phone_version", "Android ${Build.VERSION.RELEASE}")
            .params("device_tokens", EcgApp.device_tokens ?: "")
            .execute(String::class.java)!!

    /**
     * Identifies the session by login phone and push token rather than by id.
     */
    fun logout() = EasyHttp.post(URL_LOGOUT).params("loginPhone", EcgApp.userInfo?.loginPhone).params("device_tokens", EcgApp.device_tokens ?: "")
        .execute(String::class.java)!!

    /**
     * Posts only the phone number.
     */
    fun checkMobile(loginPhone: String) = EasyHttp.post(URL_CHECK_MOBILE).params("loginPhone", loginPhone)
        .execute(String::class.java)!!

    /**
     * Requests an SMS code for the phone number.
     */
    fun sendSms(loginPhone: String) = EasyHttp.post(URL_SEND_SMS).params("loginPhone", loginPhone)
        .execute(String::class.java)!!

    /**
     * Posts the given id to the customer-info endpoint; no other field is sent.
     */
    fun updateUserInfo(id: String) = EasyHttp.post(URL_GET_USERINFO).params("id", id)
        .execute(String::class.java)!!

    /**
     * The mac argument is never sent: MAC always comes from getMacAddress, and mac serves only as
     * the default for devfilename so the code can tell whether a file name was passed. Example:
     * getDataList(false, m) sends MAC and customer_info_id, and getDataList(true, m, "f1") sends
     * MAC and devfilename "f1".
     */
    fun getDataList(
        isDevice: Boolean,
        mac: String,
        devfilename: String = mac,
    ): Observable<String> {
        // The builder is changed in place by the conditional params calls below, whose return
        // values are ignored, so everything must be added before execute.
        val post = EasyHttp.post(URL_DATA_LIST).params("MAC", getMacAddress())
        if (!isDevice) post.params("customer_info_id", id)
        // A devfilename equal to the mac string counts as not given, so a file whose name matches
        // the MAC text would not be sent.
        if (devfilename != mac) post.params("devfilename", devfilename)
        return post.execute(String::class.java)!!

    }

    /**
     * Deletes by file name on the device returned by getMacAddress; the mac argument is unused.
     */
    fun delFile(mac: String, fileName: String) = EasyHttp.post(URL_DATA_DEL).params("MAC", getMacAddress())
        .params("devfilename", fileName).execute(String::class.java)!!

    /**
     * is_static is encoded as "1" or "0", and the file is tied to the role-switched id as
     * customer_info_id.
     */
    fun addFile(mac: String, fileName: String, is_static: Boolean) =
        EasyHttp.post(URL_DATA_ADD).params("MAC", getMacAddress()).params("devfilename", fileName)
            .params("is_static", if (is_static) "1" else "0").params("customer_info_id", id).execute(String::class.java)!!

    /**
     * Like checkOffset and checkType, this is keyed only by the current device's MAC.
     */
    fun stopCheck(mac: String) = EasyHttp.post(URL_STOP_CHECK).params("MAC", getMacAddress())
        .execute(String::class.java)!!

    fun checkOffset(mac: String) = EasyHttp.post(URL_CHECK_OFFSET).params("MAC", getMacAddress())
        .execute(String::class.java)!!

    fun checkType() = EasyHttp.post(URL_CHECK_TYPE).params("MAC", getMacAddress())
        .execute(String::class.java)!!

    /**
     * Posts recordId alone.
     */
    fun checkReportSession(recordId: String) = EasyHttp.post(URL_REPORT_SESSION_CHECK).params("recordId", recordId)
        .execute(String::class.java)!!

    /**
     * wifiVer is sent as its decimal string, for example 3 becomes "3".
     */
    fun updateReport(mac: String, fileName: String, wifiVer: Int): Observable<String> =
        EasyHttp.post(URL_REPORT_UPDATE).params("MAC", getMacAddress()).params("devfilename", fileName)
            .params("wifiVer", wifiVer.toString())
            .execute(String::class.java)!!

    /**
     * Page size is fixed at 10. With isSelect the filter recordStatus "2,3,4" is added as a single
     * comma-separated value; for example getReportList(2, true) asks for page 2 limited to those
     * three statuses.
     */
    fun getReportList(currentPage: Int, isSelect: Boolean = false): Observable<String> {
        val post = EasyHttp.post(URL_REPORT_LIST).params("customer_id", customer_id).params("showCount", "10")
            .params("currentPage", currentPage.toString())
        if (isSelect) post.params("recordStatus", "2,3,4")
        return post.execute(String::class.java)!!

    }

    /**
     * static_record_id is always sent, as an empty string when not given, and showCount defaults
     * to 10.
     */
    fun getReportStaticList(
        currentPage: Int,
        static_record_id: String = "",
        showCount: Int = 10
    ): Observable<String> =
        EasyHttp.post(URL_REPORT_STATIC_LIST).params("customer_id", customer_id)
            .params("showCount", showCount.toString()).params("currentPage", currentPage.toString())
            .params("static_record_id", static_record_id).execute(String::class.java)!!

    /**
     * Uploads a file, so all three timeouts are raised to 60000 ms instead of EasyHttp's defaults;
     * the File is attached under the key "file" with a null third argument. The duration and the
     * device file name go with it, bound to the role-switched customer_id.
     */
    fun updateStaticEcg(
        fileName: String,
        file: File,
        duration: Int
    ): Observable<String> {
        return EasyHttp.post(URL_DATA_UPDATE)
            .readTimeOut(60000).writeTimeOut(60000).connectTimeout(60000)
            .params("file", file, null)
            .params("MAC", getMacAddress())
            .params("duration", duration.toString()).params("devfilename", fileName).params("customer_id", customer_id)
            .execute(String::class.java)!!

    }

    /**
     * Combines MAC, file name and the role-switched customer_id.
     */
    fun findDeviceFile(fileName: String) = EasyHttp.post(FIND_DEVICE_FILE).params("MAC", getMacAddress())
        .params("devfilename", fileName).params("customer_id", customer_id)
        .execute(String::class.java)!!

    /**
     * The id parameter shadows the private id getter, so recordId carries the caller's value, not
     * the current user's id.
     */
    fun getReportData(id: String) = EasyHttp.post(URL_REPORT_INFO).params("recordId", id)
        .execute(String::class.java)!!

    /**
     * The record id is sent under the key id.
     */
    fun sendReportToDoc(recordId: String, type: String) = EasyHttp.post(URL_REPORT_TO_DOC)
        .params("id", recordId).params("type", type).execute(String::class.java)!!

    /**
     * The id parameter shadows the getter and is sent as static_record_id.
     */
    fun sendReportStaticToDoc(id: String, type: String) = EasyHttp.post(URL_REPORT_STATIC_TO_DOC)
        .params("static_record_id", id).params("type", type).execute(String::class.java)!!

    /**
     * type is fixed at "1"; only the record id varies.
     */
    fun getAutoReport(recordId: String) = EasyHttp.post(URL_REPORT_AUTO)
        .params("recordId", recordId).params("type", "1")
        .execute(String::class.java)!!

    /**
     * Turns each path into a File and attaches all of them under the same key "file" in one
     * request; an empty list still posts a request with no files.
     */
    fun saveImgs(paths: List<String>): Observable<String> {
        val post = EasyHttp.post(URL_SAVE_IMGS)
        post.addFileParams("file", paths.map { File(it) }, null)
        return post.execute(String::class.java)!!

    }

    /**
     * Optional fields default to empty strings and are still sent as empty values. The id default
     * reads EcgApp.userInfo.id directly, not the role-switched getter, so a caller editing a
     * selected family member must pass id explicitly.
     */
    fun saveUserInfo(
        height: String,
        weight: String,
        birthday: String,
        name: String,
        avatorImgPath: String,
        gender: String,
        phone: String,
        illnessHistory: String,
        emergencyPhone: String = "",
        address: String = "",
        age: String = "",
        id: String = EcgApp.userInfo?.id ?: ""
    ) =
        EasyHttp.post(URL_USERINFO_SAVA).params("id", id).params("phone", phone).params("height", height)
            .params("weight", weight).params("birthday", birthday).params("name", name)
            .params("avatorImgPath", avatorImgPath).params("gender", gender).params("illnessHistory", illnessHistory)
            .params("age", age).params("emergencyPhone", emergencyPhone)
            .params("address", address).execute(String::class.java)!!

    /**
     * Because id has a default but hospital_id does not, callers have to name hospital_id to use
     * the default id. The apply block adds both params to the builder before execute runs.
     */
    fun saveHospitalInfo(
        id: String = EcgApp.userInfo?.id ?: "",
        hospital_id: String
    ) = EasyHttp.post(URL_HOSPITAL_SAVA).apply {
        params("id", id)
        params("hospital_id", hospital_id)
    }.execute(String::class.java)!!

    /**
     * Posts no parameters.
     */
    fun getNewsType() = EasyHttp.post(URL_NEWS_TYPE)
        .execute(String::class.java)!!

    /**
     * isBanner is passed through as given.
     */
    fun getNewsBanner(isBanner: String) = EasyHttp.post(URL_NEWS_BANNER)
        .params("isBanner", isBanner)
        .execute(String::class.java)!!

    /**
     * Pages of 10 items per type.
     */
    fun getNewsList(type: String, currentPage: Int) = EasyHttp.post(URL_NEWS_LIST)
        .params("type", type).params("currentPage", currentPage.toString())
        .params("showCount", "10").execute(String::class.java)!!

    /**
     * The signed-in owner's customer_id is sent as user_id.
     */
    fun feedback(type: String, content: String, phone: String) = EasyHttp.post(URL_FEEDBACK).params("type", type)
        .params("content", content).params("user_phone", phone)
        .params("user_id", EcgApp.userInfo?.customer_id).execute(String::class.java)!!

    /**
     * Unlike most device calls, the mac argument itself is sent here, unchanged; getDeviceNamesNew
     * below does the same.
     */
    fun getDeviceNames(mac: String) = EasyHttp.post(URL_GET_DEVICE_NAME)
        .params("customer_id", customer_id).params("MAC", mac)
        .execute(String::class.java)!!

    fun getDeviceNamesNew(mac: String) = EasyHttp.post(URL_GET_DEVICE_NAME_NEW)
        .params("customer_id", customer_id).params("MAC", mac)
        .execute(String::class.java)!!

    /**
     * Posts no parameters.
     */
    fun getFAQType() = EasyHttp.post(URL_FAQ_TYPE)
        .execute(String::class.java)!!

    /**
     * Pages of 10 per FAQ type.
     */
    fun getFQAList(type: String, currentPage: Int) = EasyHttp.post(URL_FAQ_LIST)
        .params("type", type).params("currentPage", currentPage.toString())
        .params("showCount", "10").execute(String::class.java)!!

    /**
     * Every optional field defaults to an empty string and is always sent; customer_id is the
     * account owner's.
     */
    fun addExpert(type: String, content: String = "", imagePath: String = "", audioPath: String = "", recordId: String = "") = EasyHttp.post(URL_EXPERT_ADD)
        .params("type", type).params("customer_id", EcgApp.userInfo?.customer_id)
        .params("content", content).params("imagePath", imagePath)
        .params("audioPath", audioPath).params("recordId", recordId)
        .execute(String::class.java)!!

    /**
     * The run block adds the file part only when filePath is non-null and otherwise returns the
     * builder unchanged, so a null path still posts the ids and inquiryFile "1".
     */
    fun addSound(filePath: String?) = EasyHttp.post(URL_EXPERT_ADD_SOUND)
        .params("customer_id", EcgApp.userInfo?.customer_id).params("customer_info_id", EcgApp.userInfo?.id)
        .params("inquiryFile", "1").run {
            if (filePath != null)
                params("file", File(filePath), null)
            else this
        }
        .execute(String::class.java)!!

    /**
     * Missing userInfo sends an empty customer_id rather than failing.
     */
    fun getExpertList(currentPage: Int) = EasyHttp.post(URL_EXPERT_LIST)
        .params("currentPage", currentPage.toString()).params("showCount", "10") // 固定值
        .params("customer_id", EcgApp.userInfo?.customer_id ?: "")
        .execute(String::class.java)!!

    /**
     * Posts only inquiry_id.
     */
    fun getExpertDetail(inquiry_id: String) = EasyHttp.post(URL_EXPERT_DETAIL)
        .params("inquiry_id", inquiry_id)
        .execute(String::class.java)!!

    /**
     * Posts only inquiry_doctor_id.
     */
    fun getInquiryDetail(inquiry_doctor_id: String) = EasyHttp.post(URL_INQUIRY_DETAIL)
        .params("inquiry_doctor_id", inquiry_doctor_id)
        .execute(String::class.java)!!

    /**
     * Posts the inquiry id and reply text.
     */
    fun addExpertReply(inquiry_id: String, content: String) = EasyHttp.post(URL_EXPERT_ADD_REPLY)
        .params("inquiry_id", inquiry_id).params("content", content).execute(String::class.java)!!
    /**
     * The optional fields are all sent, as empty strings when omitted.
     */
    fun addInquiryReply(inquiry_doctor_id: String, content: String = "", record_id: String = "", imagePath: String = "") = EasyHttp.post(URL_INQUIRY_ADD_REPLY)
        .params("inquiry_doctor_id", inquiry_doctor_id).params("content", content).params("record_id", record_id).params("imagePath", imagePath).execute(String::class.java)!!

    /**
     * Unlike the other calls, this one subscribes immediately and returns nothing. It uses 5000 ms
     * timeouts so a status check fails fast, and binds to lifecycleOwner through rxlifecycle so
     * the subscription ends with the owner's lifecycle. The response is handed to
     * ApisGetWifiStateClosure together with both callbacks and the context.
     */
    fun getWifiState(mac: String, lifecycleOwner: LifecycleOwner, context: ContextWrapper, onUpdating: () -> Unit, onIdel: () -> Unit) {
        // Timeouts are set on this request's builder only.
        EasyHttp.post(URL_CHECK_WIFI).readTimeOut(5000).writeTimeOut(5000).connectTimeout(5000)
            .params("MAC", getMacAddress())
            .execute(String::class.java)!!
            .bindToLifecycle(lifecycleOwner)
            .subscribe(ApisGetWifiStateClosure(onUpdating, onIdel, context))
    }

    /**
     * Sends the page number under "page", not "currentPage" as the other list calls do.
     */
    fun getDocterList(page: Int) = EasyHttp.post(URL_DOCTER_LIST)
        .params("showCount", "10")
        .params("page", page.toString())
        .execute(String::class.java)!!

    /**
     * Posts the owner's customer_id with the doctor id.
     */
    fun isInquiryHas(doctor_id: String) = EasyHttp.post(URL_INQUIRY_CHECK_HAS)
        .params("customer_id", EcgApp.userInfo?.customer_id ?: "").params("doctor_id", doctor_id)
        .execute(String::class.java)!!

    /**
     * Lists the people linked to the owner's customer_id.
     */
    fun getInquiryUserList() = EasyHttp.post(URL_INQUIRY_USER_LIST)
        .params("customer_id", EcgApp.userInfo?.customer_id ?: "")
        .execute(String::class.java)!!

    /**
     * The id argument shadows the getter and names the linked user to delete.
     */
    fun delInquiryUser(id: String) = EasyHttp.post(URL_INQUIRY_USER_DEL)
        .params("id", id)
        .execute(String::class.java)!!

    /**
     * relation is fixed at "1" and the owner's customer_id links the new person.
     */
    fun addInquiryUser(height: String, weight: String, age: String, name: String, gender: String) = EasyHttp.post(URL_INQUIRY_USER_ADD)
        .params("customer_id", EcgApp.userInfo?.customer_id ?: "").params("height", height)
        .params("weight", weight).params("age", age)
        .params("name", name).params("gender", gender).params("relation", "1")
        .execute(String::class.java)!!

    /**
     * The patient fields are copied from user, with gender converted by toString; imgs is a single
     * string sent as imagePath.
     */
    fun createInquiry(doctor_id: String, content: String, record_id: String, user: InquiryUser, imgs: String) = EasyHttp.post(URL_INQUIRY_ADD)
        .params("customer_id", EcgApp.userInfo?.customer_id ?: "")
        .params("customer_info_id", user.id).params("doctor_id", doctor_id).params("content", content)
        .params("record_id", record_id).params("inquiry_name", user.name).params("inquiry_age", user.age).params("inquiry_gender", user.gender.toString())
        .params("inquiry_height", user.height).params("inquiry_weight", user.weight)
        .params("imagePath", imgs)
        .execute(String::class.java)!!

    /**
     * Pages of 10, filtered by isDialogValid as given.
     */
    fun getInquiryOrderList(page: Int, isDialogValid: String) = EasyHttp.post(URL_INQUIRY_ORDER_LIST)
        .params("customer_id", EcgApp.userInfo?.customer_id ?: "")
        .params("showCount", "10")
        .params("currentPage", page.toString())
        .params("isDialogValid", isDialogValid)
        .execute(String::class.java)!!

    /**
     * The id argument is sent as inquiry_doctor_id.
     */
    fun getInquiryOrderDetail(id: String) = EasyHttp.post(URL_INQUIRY_ORDER_DETAIL)
        .params("inquiry_doctor_id", id)
        .execute(String::class.java)!!

    /**
     * starLevel is sent as the caller's string.
     */
    fun addComment(inquiry_doctor_id: String, doctor_id: String, content: String, starLevel: String) = EasyHttp.post(URL_INQUIRY_COMMENT)
        .params("inquiry_doctor_id", inquiry_doctor_id)
        .params("doctor_id", doctor_id)
        .params("customer_id", EcgApp.userInfo?.customer_id ?: "")
        .params("content", content)
        .params("starLevel", starLevel)
        .execute(String::class.java)!!

    /**
     * Pages of 10 for the owner's customer_id.
     */
    fun getComments(inquiry_doctor_id: String, doctor_id: String, currentPage: Int) = EasyHttp.post(URL_INQUIRY_COMMENT_LIST)
        .params("inquiry_doctor_id", inquiry_doctor_id)
        .params("customer_id", EcgApp.userInfo?.customer_id ?: "")
        .params("showCount", "10")
        .params("currentPage", currentPage.toString())
        .execute(String::class.java)!!

    /**
     * Lists devices bound to the role-switched customer_id.
     */
    fun getBindDevice() = EasyHttp.post(URL_DEVICE_BINDED)
        .params("customer_id", customer_id)
        .execute(String::class.java)!!

    /**
     * devType is the integer as a decimal string, and mac is sent exactly as passed.
     */
    fun addBindDevice(type: Int, mac: String) = EasyHttp.post(URL_DEVICE_ADD)
        .params("customer_id", customer_id).params("MAC", mac).params("devType", type.toString())
        .execute(String::class.java)!!

    /**
     * Normalizes the address before sending: colons removed and letters uppercased, so "ab:cd:ef"
     * becomes "ABCDEF", the same form getMacAddress produces.
     */
    fun unBindDevice(mac: String) = EasyHttp.post(URL_DEVICE_REMOVE)
        .params("customer_id", customer_id)
        .params("MAC", mac.replace(":", "").uppercase())
        .execute(String::class.java)!!

    /**
     * goodsType defaults to "2" when no type is given.
     */
    fun getGoodsList(type: String = "2") = EasyHttp.post(URL_GOODS_LIST)
        .params("goodsType", type).execute(String::class.java)!!

    /**
     * isUpdate defaults to "0"; the order is created for the owner's customer_id.
     */
    fun createOrder(goodsId: String, isUpdate: String = "0") = EasyHttp.post(URL_ORDER_CREATE)
        .params("customer_id", EcgApp.userInfo?.customer_id ?: "")
        .params("goodsId", goodsId)
        .params("isUpdate", isUpdate)
        .execute(String::class.java)!!

    /**
     * Posts only the order id.
     */
    fun alipay(orderId: String) = EasyHttp.post(URL_ORDER_ALIPAY)
        .params("orderId", orderId)
        .execute(String::class.java)!!

    /**
     * Posts only the order id.
     */
    fun wxpay(orderId: String) = EasyHttp.post(URL_ORDER_WXPAY)
        .params("orderId", orderId)
        .execute(String::class.java)!!

    /**
     * This endpoint expects customerId in camel case, taken from the role-switched getter.
     */
    fun getMyEquityList() = EasyHttp.post(URL_MY_EQUITY)
        .params("customerId", customer_id)
        .execute(String::class.java)!!

    /**
     * Posts only the order id.
     */
    fun activateYk(orderId: String) = EasyHttp.post(ACTIVATE_CARD)
        .params("orderId", orderId)
        .execute(String::class.java)!!

    /**
     * Uses the role-switched customer_id under customerId.
     */
    fun getMyMemberCardList() = EasyHttp.post(MEMBER_CARD_LIST)
        .params("customerId", customer_id)
        .execute(String::class.java)!!

    /**
     * The mac argument is unused; the MAC comes from getMacAddress.
     */
    fun getMsgCount(mac: String) = EasyHttp.post(URL_MSG_UNREAD)
        .params("customer_id", customer_id)
        .params("MAC", getMacAddress())
        .execute(String::class.java)!!

    /**
     * Lists notice types for the role-switched customer_id.
     */
    fun getMsgList() = EasyHttp.post(URL_MSG_LIST)
        .params("customer_id", customer_id)
        .execute(String::class.java)!!

    /**
     * The page arrives already as a String and is sent as is.
     */
    fun getMsgList2(type: String, page: String) = EasyHttp.post(URL_MSG_LIST2)
        .params("customer_id", customer_id)
        .params("notice_type", type)
        .params("currentPage", page)
        .execute(String::class.java)!!

    /**
     * Posts only the notice id.
     */
    fun readMsg(noticeId: String) = EasyHttp.post(URL_MSG_READ)
        .params("notice_id", noticeId)
        .execute(String::class.java)!!

    /**
     * isstop is fixed at "0".
     */
    fun getNumCard(goodsType: String) = EasyHttp.post(GET_NUM_CARD)
        .params("goodsType", goodsType).params("isstop", "0")
        .execute(String::class.java)!!

    /**
     * Posts no parameters.
     */
    fun getIllessTypes() = EasyHttp.post(URL_SICK_TYPE)
        .execute(String::class.java)!!

    /**
     * versionNum is a fixed literal, not read from the package at runtime.
     */
    fun checkVersion() = EasyHttp.post(CHECK_VERSION).params("versionNum", "126")
        .execute(String::class.java)!!

    /**
     * Uses the role-switched customer_id, whereas getCardType below uses the owner's customer_id
     * and may send null when no user is signed in.
     */
    fun getCardInfo() = EasyHttp.post(GET_CARD_INFO)
        .params("customerId", customer_id)
        .execute(String::class.java)!!

    /**
     * Reads the owner's customer_id directly.
     */
    fun getCardType() = EasyHttp.post(GET_CARD_TYPE)
        .params("customerId", EcgApp.userInfo?.customer_id)
        .execute(String::class.java)!!

    /**
     * Posts no parameters.
     */
    fun getVipPath() = EasyHttp.post(GET_VIP_PATH)
        .execute(String::class.java)!!

    /**
     * record_id defaults to an empty string and is always sent.
     */
    fun getValidConsultDoc(record_id: String = "") = EasyHttp.post(GET_VALID_CONSULT_DOC)
        .params("customer_id", EcgApp.userInfo?.customer_id ?: "").params("record_id", record_id)
        .execute(String::class.java)!!

    /**
     * Opens a consult with type "6" and fixed greeting text as the first message.
     */
    fun addByConsultByDoc(record_id: String = "", recordType: String = "") = EasyHttp.post(ADD_BYCONSULT)
        .params("customer_id", EcgApp.userInfo?.customer_id ?: "")
        .params("type", "6")
        .params("content", "您好")
        .params("record_id", record_id).params("recordType", recordType)
        .execute(String::class.java)!!

    /**
     * Checks with type "6" for the owner's customer_id.
     */
    fun checkByConsultByDoc() = EasyHttp.post(CHECK_BYCONSULT)
        .params("customer_id", EcgApp.userInfo?.customer_id ?: "")
        .params("type", "6")
        .execute(String::class.java)!!

    /**
     * content is nullable and passed through to params unchanged.
     */
    fun addReplyByConsultDoc(inquiry_doctor_id: String, content: String? = "", record_id: String = "", recordType: String = "") = EasyHttp.post(ADD_REPLY_BY_CONSULT)
        .params("inquiry_doctor_id", inquiry_doctor_id).params("content", content).params("record_id", record_id).params("recordType", recordType)
        .params("type", "6")
        .execute(String::class.java)!!

    /**
     * overtime defaults to an empty string and is always sent.
     */
    fun stopConsultDoc(inquiry_doctor_id: String, stopType: String, overtime: String = "") = EasyHttp.post(STOP_CONSULT)
        .params("inquiry_doctor_id", inquiry_doctor_id).params("stopType", stopType).params("type", "6").params("overtime", overtime)
        .execute(String::class.java)!!

    /**
     * Pages of 20 here, not the 10 used elsewhere.
     */
    fun detailsByConsultDoc(currentPage: Int) = EasyHttp.post(DETAIL_BY_CONSULT)
        .params("customerId", EcgApp.userInfo?.customer_id)
        .params("showCount", "20")
        .params("currentPage", currentPage.toString())
        .params("type", "6")
        .execute(String::class.java)!!

    /**
     * Reuses the detailsByConsultDoc endpoint, always asking for page 1 filtered by createTime,
     * with no showCount.
     */
    fun detailsByConsultTime(createTime: String) = EasyHttp.post(DETAIL_BY_CONSULT)
        .params("customerId", EcgApp.userInfo?.customer_id)
        .params("type", "6")
        .params("currentPage", "1")
        .params("createTime", createTime)
        .execute(String::class.java)!!

    /**
     * Posts the order id as orderId.
     */
    fun payReturn(id: String) = EasyHttp.post(IS_PAYSUCCESS)
        .params("orderId", id)
        .execute(String::class.java)!!

    /**
     * Posts only goodsType.
     */
    fun updateCardType(goodsType: String) = EasyHttp.post(UPDATE_CARD_TYPE)
        .params("goodsType", goodsType)
        .execute(String::class.java)!!

    /**
     * information_type is a fixed literal.
     */
    fun getSplashImg() = EasyHttp.post(GET_SPLASH_IMG)
        .params("information_type", "27")
        .execute(String::class.java)!!

    /**
     * Posts no parameters.
     */
    fun checkIsUpdate() = EasyHttp.post(CHECKT_IS_UPDATE)
        .execute(String::class.java)!!

    /**
     * Uses the role-switched customer_id.
     */
    fun getCardList() = EasyHttp.post(GET_CARD_LIST)
        .params("customerId", customer_id)
        .execute(String::class.java)!!

    // 组，下级
    fun findAreaGroupList(hospital_id: String, area_name: String = "", area_group_type_id: String, area_group_id: String = "") = EasyHttp.post(GET_AREAGROUP_LIST)
        .params("hospital_id", hospital_id)
        .params("area_name", area_name)
        .params("area_group_type_id", area_group_type_id)
        .params("area_group_id", area_group_id)
        .execute(String::class.java)!!

    // 查询医院列表
    fun findHospitalList(hospital_name: String) = EasyHttp.post(GET_HOSPITAL_LIST)
        .params("hospital_name", hospital_name)
        .execute(String::class.java)!!

    /**
     * The customer_id parameter shadows the getter, so the caller's value is sent as customer_id,
     * while drugstore_customer_id is always the signed-in owner's id.
     */
    fun deleteRelation(drugstore_id: String, customer_id: String) = EasyHttp.post(DRUG_DELETE_RELATION)
        .params("drugstore_id", drugstore_id).params("drugstore_customer_id", EcgApp.userInfo?.customer_id ?: "")
        .params("customer_id", customer_id).params("MAC", getMacAddress())
        .execute(String::class.java)!!

    /**
     * Pages of 10 for the signed-in drugstore account.
     */
    fun findCustomerList(currentPage: Int) = EasyHttp.post(DRUG_FIND_CUSTOMER_LIST)
        .params("drugstore_customer_id", EcgApp.userInfo?.customer_id ?: "")
        .params("showCount", "10")
        .params("currentPage", currentPage.toString())
        .execute(String::class.java)!!

    /**
     * No parameter is named customer_id here, so the role-switched getter supplies it, while
     * drugstore_customer_id is the owner's id; optional fields are sent as empty strings.
     */
    fun saveDrugStoreAndCustomerRelation(
        drugstore_id: String,
        height: String,
        weight: String,
        birthday: String,
        name: String,
        illnessHistory: String,
        avatorImgPath: String,
        gender: String,
        phone: String,
        emergencyPhone: String = "",
        address: String = "",
        age: String = ""
    ) = EasyHttp.post(DRUG_CUSTOMER_RELATION)
        .params("drugstore_id", drugstore_id).params("drugstore_customer_id", EcgApp.userInfo?.customer_id ?: "").params("customer_id", customer_id).params("height", height)
        .params("weight", weight).params("birthday", birthday)
        .params("name", name).params("age", age).params("illnessHistory", illnessHistory).params("avatorImgPath", avatorImgPath).params("gender", gender)
        .params("phone", phone).params("emergencyPhone", emergencyPhone).params("address", address)
        .execute(String::class.java)!!

    /**
     * Pages of 10 for the owner's customer_id.
     */
    fun findRecordListDrugstore(currentPage: Int) = EasyHttp.post(RECORD_DRUG_STORE).params("customer_id", EcgApp.userInfo?.customer_id)
        .params("showCount", "10")
        .params("currentPage", currentPage.toString())
        .execute(String::class.java)!!

    /**
     * Counts records for the owner's customer_id.
     */
    fun recordCountDrugstoreNumber() = EasyHttp.post(RECORD_COUNT_DRUGSTORE_NUMBER).params("customer_id", EcgApp.userInfo?.customer_id)
        .execute(String::class.java)!!

    /**
     * Posts only goodsType.
     */
    fun goodsList(goodsType: String) = EasyHttp.post(GOODS_LIST)
        .params("goodsType", goodsType)
        .execute(String::class.java)!!

    /**
     * The mac argument is sent unchanged, not normalized.
     */
    fun devChargeOrNo(
        mac: String,
        recordType: String,
        fileCreateTime: String
    ) = EasyHttp.post(FIND_DEV_CHARGE_OR_NO)
        .params("MAC", mac)
        .params("recordType", recordType).params("fileCreateTime", fileCreateTime)
        .execute(String::class.java)!!

    /**
     * Posts the owner's customer_id.
     */
    fun getPatientPhone() = EasyHttp.post(PATIENT_PHONE).params("customer_id", EcgApp.userInfo?.customer_id).execute(String::class.java)!!

    // 优先取已连接设备的地址，其次取当前设备，最后取本地缓存
    private fun getMacAddress(): String? {
        // When several devices are connected, only the first one in connectedDevices is used.
        return if (EcgApp.ble.connectedDevices.isEmpty()) {
            // With nothing connected, it uses the current device's address normalized the same
            // way, and otherwise the string saved under "device_ecg", returned exactly as stored
            // (empty if missing) without stripping colons or changing case.
            if (BleDataService.curDevice.value != null) BleDataService.curDevice.value?.bleAddress?.replace(":", "")?.uppercase() else sp().getString("device_ecg", "")
        } else {
            // Example: a connected device at "ab:cd:ef" yields "ABCDEF".
            EcgApp.ble.connectedDevices[0].bleAddress.replace(":", "").uppercase()
        }
    }
}
