/*
 * OkHttp interceptor that lets a subclass rewrite parameters. It gathers the query or form fields
 * into a key-sorted map, passes the map to dynamic and rebuilds the request from what comes back.
 * Multipart bodies keep their parts and only gain the returned fields; other bodies pass through
 * unchanged.
 */
package net.torberex.library.api

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.Response
import java.util.TreeMap

/**
 * 动态参数拦截器：把 [dynamic] 返回的参数加到每个请求上（GET 的 query，POST 的表单或 multipart）
 */
abstract class BaseDynamicInterceptor<T> : Interceptor {

    abstract fun dynamic(dynamicMap: TreeMap<String, String>): TreeMap<String, String>

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body()
        val newRequest = when {
            request.method() == "GET" -> {
                val url = request.url()
                val map = TreeMap<String, String>()
                // A repeated name keeps only its first value, since queryParameter returns the
                // first and the map holds one entry per key; a name without a value becomes "".
                url.queryParameterNames().forEach { map[it] = url.queryParameter(it) ?: "" }
                // Clears the old query, so only the map returned by dynamic is sent, in key order.
                val builder = url.newBuilder().query(null)
                dynamic(map).forEach { (k, v) -> builder.addQueryParameter(k, v) }
                request.newBuilder().url(builder.build()).build()
            }
            body is FormBody -> {
                val map = TreeMap<String, String>()
                for (i in 0 until body.size()) map[body.name(i)] = body.value(i)
                val form = FormBody.Builder()
                dynamic(map).forEach { (k, v) -> form.add(k, v) }
                request.newBuilder().method(request.method(), form.build()).build()
            }
            body is MultipartBody -> {
                val multi = MultipartBody.Builder().setType(body.type())
                body.parts().forEach { multi.addPart(it) }
                // Gets an empty map, because existing parts are not read back as fields.
                dynamic(TreeMap()).forEach { (k, v) -> multi.addFormDataPart(k, v) }
                request.newBuilder().method(request.method(), multi.build()).build()
            }
            else -> request
        }
        return chain.proceed(newRequest)
    }
}
