// Stand-in for AndroidKTX (com.lxj.androidktx.pay): an Alipay answer; "9000" is Alipay's paid status.
package com.lxj.androidktx.pay

data class AliPayResult(val resultStatus: String, val result: String = "", val memo: String = "") {
    val isSuccess get() = resultStatus == "9000"
}
