// Stand-in for RxEasyHttp 2.x (com.zhouyou.http): a failed request (HTTP status code, or -1 for other failures).
package com.zhouyou.http.exception

class ApiException(val code: Int, message: String?) : Exception(message) {
    companion object {
        @JvmStatic
        fun handleException(e: Throwable) = e as? ApiException ?: ApiException(-1, e.message)
    }
}
